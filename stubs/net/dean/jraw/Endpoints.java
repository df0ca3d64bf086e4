// Stand-in for net.dean.jraw.Endpoints: the site's API paths the app calls, each with its HTTP verb. A path's
// {placeholders} are filled in order by HttpRequest.Builder.endpoint. The listing ones (HOT.., ABOUT_..) are paths
// below a community's path.
package net.dean.jraw;

/**
 * Each constant gives itself from getEndpoint, while JRAW's Endpoints gives a separate Endpoint
 * object holding the verb and URI.
 */
public enum Endpoints {
    HOT("GET", "/hot"),
    NEW("GET", "/new"),
    RISING("GET", "/rising"),
    CONTROVERSIAL("GET", "/controversial"),
    TOP("GET", "/top"),
    GILDED("GET", "/gilded"),
    SEARCH("GET", "/search"),
    ABOUT_MODQUEUE("GET", "/about/modqueue"),
    ABOUT_REPORTS("GET", "/about/reports"),
    ABOUT_SPAM("GET", "/about/spam"),
    ABOUT_EDITED("GET", "/about/edited"),
    ABOUT_UNMODERATED("GET", "/about/unmoderated"),
    SUBREDDIT_ABOUT("GET", "/r/{subreddit}/about"),
    SUBREDDITS_WHERE("GET", "/subreddits/{where}"),
    USER_USERNAME_OVERVIEW("GET", "/user/{username}/overview"),
    USER_USERNAME_COMMENTS("GET", "/user/{username}/comments"),
    USER_USERNAME_SUBMITTED("GET", "/user/{username}/submitted"),
    USER_USERNAME_GILDED("GET", "/user/{username}/gilded"),
    USER_USERNAME_UPVOTED("GET", "/user/{username}/upvoted"),
    USER_USERNAME_DOWNVOTED("GET", "/user/{username}/downvoted"),
    USER_USERNAME_HIDDEN("GET", "/user/{username}/hidden"),
    USER_USERNAME_SAVED("GET", "/user/{username}/saved"),
    LIVE_THREAD("GET", "/live/{thread}"),
    LIVE_THREAD_ABOUT("GET", "/live/{thread}/about"),
    MULTI_MINE("GET", "/api/multi/mine"),
    MULTI_MULTIPATH_GET("GET", "/api/multi/{multipath}"),
    MULTI_MULTIPATH_R_SRNAME_DELETE("DELETE", "/api/multi/{multipath}/r/{srname}"),
    VOTE("POST", "/api/vote"),
    SAVE("POST", "/api/save"),
    UNSAVE("POST", "/api/unsave"),
    HIDE("POST", "/api/hide"),
    UNHIDE("POST", "/api/unhide"),
    DEL("POST", "/api/del"),
    MARKNSFW("POST", "/api/marknsfw"),
    UNMARKNSFW("POST", "/api/unmarknsfw"),
    SUBSCRIBE("POST", "/api/subscribe"),
    DISTINGUISH("POST", "/api/distinguish"),
    REMOVE("POST", "/api/remove"),
    APPROVE("POST", "/api/approve"),
    COMMENT("POST", "/api/comment"),
    EDITUSERTEXT("POST", "/api/editusertext"),
    COMPOSE("POST", "/api/compose"),
    READ_MESSAGE("POST", "/api/read_message"),
    UNREAD_MESSAGE("POST", "/api/unread_message"),
    BLOCK("POST", "/api/block"),
    REPORT("POST", "/api/report"),
    OAUTH_GOLD_GILD_FULLNAME("POST", "/api/v1/gold/gild/{fullname}"),
    OAUTH_GOLD_GIVE_USERNAME("POST", "/api/v1/gold/give/{username}");

    private final String verb;
    private final String uri;

    Endpoints(String verb, String uri) {
        this.verb = verb;
        this.uri = uri;
    }

    /** The constant is its own endpoint description. */
    public Endpoints getEndpoint() {
        return this;
    }

    public String getVerb() {
        return verb;
    }

    public String getUri() {
        return uri;
    }
}
