// Stand-in for net.dean.jraw.models.Award: a trophy on a user's profile.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Award extends Thing {
    public Award(JsonNode data) {
        super(data);
    }

    public String getIcon() {
        return text("icon_70");
    }
}
