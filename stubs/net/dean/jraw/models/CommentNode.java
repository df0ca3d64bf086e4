// Stand-in for net.dean.jraw.models.CommentNode: a comment with its replies, as a tree. The root (depth 0, no
// comment) holds a post's top-level comments; a node's "more" entry stands for replies not loaded yet.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommentNode implements Iterable<CommentNode> {
    private final String ownerFullName;
    private final Comment comment;
    private final int depth;
    private final List<CommentNode> children = new ArrayList<>();
    private MoreChildren more;
    private final CommentSort sort;

    /** Each reply becomes a child node, whose own replies are read from the reply's "replies" listing. */
    public CommentNode(String ownerFullName, CommentNode parent, Comment comment, int depth, List<Comment> replies,
                       MoreChildren more, CommentSort sort) {
        this.ownerFullName = ownerFullName;
        this.comment = comment;
        this.depth = depth;
        this.more = more;
        this.sort = sort;
        for (Comment reply : replies) children.add(child(reply));
    }

    private CommentNode child(Comment reply) {
        List<Comment> replies = new ArrayList<>();
        MoreChildren more = split(reply.getDataNode().get("replies"), replies);
        return new CommentNode(ownerFullName, this, reply, depth + 1, replies, more, sort);
    }

    /**
     * Adds the comments of a "replies" listing ({"kind":"Listing","data":{...}}, or "" when there are none) to the
     * list and gives back its "more" entry, or null.
     */
    public static MoreChildren split(JsonNode replies, List<Comment> comments) {
        MoreChildren more = null;
        if (replies != null && replies.has("data")) {
            for (Thing thing : new Listing<>(replies.get("data"), Thing.class)) {
                if (thing instanceof MoreChildren) more = (MoreChildren) thing;
                else comments.add((Comment) thing);
            }
        }
        return more;
    }

    public Comment getComment() {
        return comment;
    }

    public int getDepth() {
        return depth;
    }

    public List<CommentNode> getChildren() {
        return children;
    }

    public boolean hasMoreComments() {
        return more != null && !more.getChildrenIds().isEmpty();
    }

    /** Loads the replies the "more" entry stands for, adds them to the children and gives them back. */
    public List<CommentNode> loadMoreComments(RedditClient client) {
        RestResponse response = client.execute(client.request().path("/api/morechildren").query(JrawUtils.mapOf(
                "api_type", "json", "link_id", ownerFullName, "children", more.getChildrenIds(),
                "sort", sort.name().toLowerCase(Locale.ROOT))).build());
        if (response.hasErrors()) throw new IllegalStateException(response.getError());
        // The answer lists the things flat, each after its parent: nest each in its parent's "replies" as a
        // comments page has them.
        ObjectNode top = listing();
        Map<String, JsonNode> byName = new HashMap<>();
        for (JsonNode thing : response.getJson().path("json").path("data").path("things")) {
            JsonNode data = thing.get("data");
            ObjectNode parentData = (ObjectNode) byName.get(data.path("parent_id").asText());
            ObjectNode replies = top;
            if (parentData != null) {
                if (!parentData.path("replies").has("data")) parentData.set("replies", listing());
                replies = (ObjectNode) parentData.get("replies");
            }
            ((ArrayNode) replies.get("data").get("children")).add(thing);
            byName.put(data.path("name").asText(), data);
        }
        List<Comment> comments = new ArrayList<>();
        more = split(top, comments);
        List<CommentNode> loaded = new ArrayList<>();
        for (Comment loadedComment : comments) loaded.add(child(loadedComment));
        children.addAll(loaded);
        return loaded;
    }

    private static ObjectNode listing() {
        ObjectNode listing = JrawUtils.MAPPER.createObjectNode();
        listing.putObject("data").putArray("children");
        return listing;
    }

    @Override
    public Iterator<CommentNode> iterator() {
        return children.iterator();
    }
}
