// Stand-in for net.dean.jraw.models.Submission: a post (kind t3), with its comment tree when it was read from the
// post's comments page.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Submission extends PublicContribution {
    public enum ThumbnailType { NSFW, DEFAULT, SELF, NONE, URL }

    private final CommentNode comments;

    public Submission(JsonNode data) {
        this(data, null);
    }

    public Submission(JsonNode data, CommentNode comments) {
        super(data);
        this.comments = comments;
    }

    public CommentNode getComments() {
        return comments;
    }

    public String getAuthor() {
        return text("author");
    }

    public String getTitle() {
        return text("title");
    }

    public String getPermalink() {
        return text("permalink");
    }

    public String getUrl() {
        return text("url");
    }

    public String getDomain() {
        return text("domain");
    }

    /** The thumbnail's address, or null when the field holds no address but a keyword such as "self". */
    public String getThumbnail() {
        return getThumbnailType() == ThumbnailType.URL ? text("thumbnail") : null;
    }

    public ThumbnailType getThumbnailType() {
        String thumbnail = text("thumbnail");
        if (thumbnail == null || thumbnail.isEmpty()) return ThumbnailType.NONE;
        if (thumbnail.contains("://")) return ThumbnailType.URL;
        switch (thumbnail) {
            case "nsfw": return ThumbnailType.NSFW;
            case "self": return ThumbnailType.SELF;
            default: return ThumbnailType.DEFAULT;
        }
    }

    public String getSelftext() {
        return text("selftext");
    }

    public Integer getCommentCount() {
        return integer("num_comments");
    }

    public Boolean isNsfw() {
        return bool("over_18");
    }

    public Boolean isHidden() {
        return bool("hidden");
    }

    public Boolean isSaved() {
        return bool("saved");
    }

    public Boolean isStickied() {
        return bool("stickied");
    }

    public String getSubredditName() {
        return text("subreddit");
    }

    /** The embedded media's oEmbed description, or null when the post has none. */
    public OEmbed getOEmbedMedia() {
        JsonNode media = value("media");
        JsonNode oembed = media == null ? null : media.get("oembed");
        return oembed == null || oembed.isNull() ? null : new OEmbed(oembed);
    }
}
