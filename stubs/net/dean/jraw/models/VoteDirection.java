// Stand-in for net.dean.jraw.models.VoteDirection: how the user voted on a post or comment.
package net.dean.jraw.models;

public enum VoteDirection {
    UPVOTE, DOWNVOTE, NO_VOTE
}
