// Stand-in for net.dean.jraw.models.PublicContribution: a post or comment, with its vote, score and gildings.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class PublicContribution extends Contribution {
    public PublicContribution(JsonNode data) {
        super(data);
    }

    public VoteDirection getVote() {
        Boolean likes = bool("likes");
        return likes == null ? VoteDirection.NO_VOTE : likes ? VoteDirection.UPVOTE : VoteDirection.DOWNVOTE;
    }

    public Integer getScore() {
        return integer("score");
    }

    public Integer getTimesGilded() {
        return integer("gilded");
    }
}
