// Stand-in for net.dean.jraw.models.Message: a private message or comment reply in the inbox (kind t4).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Message extends Contribution {
    public Message(JsonNode data) {
        super(data);
    }

    public String getAuthor() {
        return text("author");
    }

    public String getBody() {
        return text("body");
    }

    public String getSubject() {
        return text("subject");
    }

    /** Null for a private message. */
    public String getSubreddit() {
        return text("subreddit");
    }

    public Boolean isRead() {
        Boolean unread = bool("new");
        return unread == null ? null : !unread;
    }
}
