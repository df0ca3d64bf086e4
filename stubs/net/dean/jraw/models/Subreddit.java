// Stand-in for net.dean.jraw.models.Subreddit: a community (kind t5).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Getters read the wrapped JSON node on each call and give null when a field is absent or JSON
 * null.
 */
public class Subreddit extends Thing {
    public Subreddit(JsonNode data) {
        super(data);
    }

    public String getTitle() {
        return text("title");
    }

    /** The path, e.g. "/r/pics/". */
    public String getRelativeLocation() {
        return text("url");
    }

    public Long getSubscriberCount() {
        JsonNode value = value("subscribers");
        return value == null ? null : value.asLong();
    }

    public String getHeaderImage() {
        return text("header_img");
    }

    public String getHeaderTitle() {
        return text("header_title");
    }

    public String getPublicDescription() {
        return text("public_description");
    }

    public Boolean isNsfw() {
        return bool("over18");
    }

    public Boolean isUserModerator() {
        return bool("user_is_moderator");
    }

    public Boolean isUserSubscriber() {
        return bool("user_is_subscriber");
    }
}
