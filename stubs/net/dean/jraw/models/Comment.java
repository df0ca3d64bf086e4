// Stand-in for net.dean.jraw.models.Comment: a comment (kind t1).
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Comment extends PublicContribution {
    public Comment(JsonNode data) {
        super(data);
    }

    public String getAuthor() {
        return text("author");
    }

    public String getBody() {
        return text("body");
    }

    public String getSubredditName() {
        return text("subreddit");
    }

    /** The full name of the post the comment is under ("t3_abc"). */
    public String getSubmissionId() {
        return text("link_id");
    }

    public String getSubmissionAuthor() {
        return text("link_author");
    }

    public String getSubmissionTitle() {
        return text("link_title");
    }
}
