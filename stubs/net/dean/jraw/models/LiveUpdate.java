// Stand-in for net.dean.jraw.models.LiveUpdate: one update in a live thread.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public class LiveUpdate extends Thing {
    public LiveUpdate(JsonNode data) {
        super(data);
    }

    public String getAuthor() {
        return text("author");
    }

    public String getBody() {
        return text("body");
    }

    public Date getCreatedUtc() {
        return date("created_utc");
    }

    public Boolean isStricken() {
        return bool("stricken");
    }
}
