// Stand-in for net.dean.jraw.models.MoreChildren: the "more" entry standing for comments not yet loaded.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class MoreChildren extends Thing {
    public MoreChildren(JsonNode data) {
        super(data);
    }

    /** The ids (without "t1_") of the comments not yet loaded, comma-joined; "" when there are none. */
    public String getChildrenIds() {
        StringBuilder ids = new StringBuilder();
        JsonNode children = value("children");
        if (children != null) {
            for (JsonNode id : children) ids.append(ids.length() == 0 ? "" : ",").append(id.asText());
        }
        return ids.toString();
    }
}
