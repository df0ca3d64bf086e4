// Stand-in for net.dean.jraw.models.MultiSubreddit: one community in a multireddit ({"name": ...}).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class MultiSubreddit extends RedditObject {
    public MultiSubreddit(JsonNode data) {
        super(data);
    }

    public String getDisplayName() {
        return text("name");
    }
}
