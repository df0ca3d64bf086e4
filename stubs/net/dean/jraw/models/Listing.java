// Stand-in for net.dean.jraw.models.Listing: the things of a listing's "data" ({"children":[{"kind","data"}],
// "after"}), each built as the model its kind names, or as the type asked for when that model is none (a subreddit
// in a listing of posts). A List, but not an ArrayList.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class Listing<T> extends AbstractList<T> {
    private final List<T> things = new ArrayList<>();

    public Listing(Class<T> type) {
    }

    /** @throws IllegalArgumentException when the node is no listing data or holds a thing of an unknown kind */
    public Listing(JsonNode data, Class<T> type) {
        JsonNode children = data == null ? null : data.get("children");
        if (children == null || !children.isArray()) throw new IllegalArgumentException("not a listing: " + data);
        for (JsonNode child : children) {
            RedditObject thing = fromKind(child.path("kind").asText(), child.get("data"));
            try {
                things.add(type.isInstance(thing) ? type.cast(thing) : type.getConstructor(JsonNode.class).newInstance(child.get("data")));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a " + type.getSimpleName() + ": " + child, e);
            }
        }
    }

    static RedditObject fromKind(String kind, JsonNode data) {
        switch (kind) {
            case "t1": return new Comment(data);
            case "t3": return new Submission(data);
            case "t4": return new Message(data);
            case "t5": return new Subreddit(data);
            case "more": return new MoreChildren(data);
            case "LiveUpdate": return new LiveUpdate(data);
            default: throw new IllegalArgumentException("unknown kind: " + kind);
        }
    }

    @Override
    public T get(int index) {
        return things.get(index);
    }

    @Override
    public int size() {
        return things.size();
    }
}
