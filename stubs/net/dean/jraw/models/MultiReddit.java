// Stand-in for net.dean.jraw.models.MultiReddit: a user's multireddit (kind LabeledMulti).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Each getter reads its field anew from the wrapped JSON node; absent or null fields give null,
 * and an unknown visibility throws.
 */
public class MultiReddit extends RedditObject {
    public enum Visibility { PRIVATE, PUBLIC }

    public MultiReddit(JsonNode data) {
        super(data);
    }

    public String getDisplayName() {
        return text("display_name");
    }

    public String getFullName() {
        return text("name");
    }

    public String getDescription() {
        return text("description_md");
    }

    /** e.g. "/user/alice/m/news". */
    public String getPath() {
        return text("path");
    }

    public Boolean canEdit() {
        return bool("can_edit");
    }

    public Visibility getVisibility() {
        String visibility = text("visibility");
        return visibility == null ? null : Visibility.valueOf(visibility.toUpperCase());
    }

    /** Read anew from the "subreddits" array on each call, in its order. */
    public List<MultiSubreddit> getSubreddits() {
        List<MultiSubreddit> subreddits = new ArrayList<>();
        JsonNode array = value("subreddits");
        if (array != null) {
            for (JsonNode subreddit : array) subreddits.add(new MultiSubreddit(subreddit));
        }
        return subreddits;
    }
}
