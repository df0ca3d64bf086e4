// Stand-in for net.dean.jraw.models.Thing: a model with an id and a full name ("t3_abc").
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Thing extends RedditObject {
    public Thing(JsonNode data) {
        super(data);
    }

    public String getId() {
        return text("id");
    }

    public String getFullName() {
        return text("name");
    }
}
