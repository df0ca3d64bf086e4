// Stand-in for net.dean.jraw.models.Contribution: a thing a user created (post, comment, message).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public class Contribution extends Thing {
    public Contribution(JsonNode data) {
        super(data);
    }

    public Date getCreatedUtc() {
        return date("created_utc");
    }
}
