/*
 * Wraps the public JSON endpoints of a Reddit-style server in asynchronous calls that need no
 * login, turning responses into JRAW model objects. Each fetch method builds a URL from BASE_URL,
 * adds paging or sort parameters, and hands it to HttpHelper.getTextAsync with a UserAgentHandler
 * that sends the stored user agent as the User-Agent header. When the text arrives, Jackson parses
 * it, usually takes the "data" node, and builds a Listing or model for the caller's
 * ResultCallback. The nested enums pair query-parameter values with string resources, and their
 * shared static labels stay empty until each enum's localize is called.
 */
package org.cylerix.dk.redfeed.shared;

import android.content.Context;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.models.Account;
import net.dean.jraw.models.CommentSort;
import net.dean.jraw.models.Contribution;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.LiveThread;
import net.dean.jraw.models.LiveUpdate;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.Thing;
import net.dean.jraw.models.meta.SubmissionSerializer;

import org.cylerix.dk.helpers.HttpHelper;
import org.cylerix.dk.helpers.ResponseCallback;
import org.cylerix.dk.redfeed.data.reddit.SubmissionList;
import org.cylerix.dk.redfeed.free.R;

/**
 * Extends RedditClient for its types, but every request here goes through HttpHelper rather than
 * the inherited client.
 */
public class RedditAnonClient extends RedditClient {
    /**
     * Read once when the class loads; the system property overrides the default host. The value
     * must end with "/" because the methods append paths directly and getSubreddit strips its last
     * character.
     */
    static public final String BASE_URL = System.getProperty("redfeed.base_url", "https://www.reddit.com/");
    private final Context context;
    private final UserAgent userAgent;

    /**
     * The context is kept for HttpHelper; the userAgent given here is the one sent as the header
     * on every request, not the one handed to the superclass.
     */
    public RedditAnonClient(Context context, UserAgent userAgent) {
        // The superclass gets a fixed agent string; the requests in this class never use it.
        super(UserAgent.of("asd"));

        this.context = context;
        this.userAgent = userAgent;
    }

    /**
     * getValue is sent as the search "type" parameter.
     */
    static public enum SEARCH_TYPE {
        POST("link"), SUBREDDIT("sr");
        private final String value;

        SEARCH_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Each constant pairs the "t" time-window parameter with a resource id for its on-screen
     * label.
     */
    static public enum FROM_TIME {
        ALL_TIME("all", R.string.enum_from_time_all_time), PAST_HOUR("hour", R.string.enum_from_time_past_hour), PAST_24_HOUR("day", R.string.enum_from_time_past_twenty_four_h), PAST_WEEK("week", R.string.enum_from_time_past_week), PAST_MONTH("month", R.string.enum_from_time_past_month), PAST_YEAR("year", R.string.enum_from_time_past_year);
        private final String value;
        private final int detailRes;
        /**
         * Mutable and set on the shared enum constant, so one localize call changes the label for
         * the whole process.
         */
        private String detail;

        FROM_TIME(String value, int detail) {
            this.value = value;
            this.detailRes = detail;
        }

        /**
         * Must run with a valid Context before the constants are shown in UI; calling it again,
         * for example after a locale change, overwrites every label.
         */
        public static void localize(Context context) {
            for (FROM_TIME fs : FROM_TIME.values()) {
                fs.detail = context.getResources().getString(fs.detailRes);
            }
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Returns "" instead of null before localize has run, so adapters that call toString
            // get a blank label rather than the text "null".
            return this.detail == null ? "" : detail;
        }
    }

    /**
     * getValue is sent as the search "sort" parameter; toString gives the localized label.
     */
    static public enum SORTED_BY {
        RELEVANCE("relevance", R.string.enum_sorted_by_relevance), TOP("top", R.string.enum_sorted_by_top), NEW("new", R.string.enum_sorted_by_new), COMMENTS("comments", R.string.enum_sorted_by_comments);
        private final String value;
        private final int detailRes;
        private String detail;

        SORTED_BY(String value, int detail) {
            this.value = value;
            this.detailRes = detail;
        }

        public static void localize(Context context) {
            for (SORTED_BY fs : SORTED_BY.values()) {
                fs.detail = context.getResources().getString(fs.detailRes);
            }
        }
        public String getValue() {
            return value;
        }
        @Override
        public String toString() {
            return detail == null ? "" : detail;
        }
    }

    /**
     * Follows the same value-plus-label pattern as FROM_TIME, with separate localize state.
     */
    static public enum GILDINGS {
        RECEIVED("", R.string.enum_gildings_received), GIVEN("given", R.string.enum_gildings_given);
        private final String value;
        private final int detailRes;
        private String detail;

        GILDINGS(String value, int detail) {
            this.value = value;
            this.detailRes = detail;
        }

        public static void localize(Context context) {
            for (GILDINGS fs : GILDINGS.values()) {
                fs.detail = context.getResources().getString(fs.detailRes);
            }
        }

        public String getValue() {
            return value;
        }
        @Override
        public String toString() {
            return detail == null ? "" : detail;
        }
    }

    /**
     * Links each comment-sort choice to two things: the "sort" query value for the request and the
     * JRAW CommentSort used when building the comment tree.
     */
    static public enum SORTED_BY_COMMENT {
        BEST("confidence", R.string.enum_sorted_by_comment_best, CommentSort.CONFIDENCE),
        TOP("top", R.string.enum_sorted_by_comment_top, CommentSort.TOP),
        NEW("new", R.string.enum_sorted_by_comment_new, CommentSort.NEW),
        CONTROVERSIAL("controversial", R.string.enum_sorted_by_comment_controversial, CommentSort.CONTROVERSIAL),
        OLD("old", R.string.enum_sorted_by_comment_old, CommentSort.OLD),
        QA("qa", R.string.enum_sorted_by_comment_qa, CommentSort.QA);
        private final String value;
        private final int detailRes;
        private String detail;
        /**
         * Passed to SubmissionSerializer.withComments so the parsed tree matches the order asked
         * of the server.
         */
        private final CommentSort sort;

        SORTED_BY_COMMENT(String value, int detail, CommentSort sort) {
            this.value = value;
            this.detailRes = detail;
            this.sort = sort;
        }

        public static void localize(Context context) {
            for (SORTED_BY_COMMENT fs : SORTED_BY_COMMENT.values()) {
                fs.detail = context.getResources().getString(fs.detailRes);
            }
        }
        public String getValue() {
            return value;
        }

        public CommentSort getSort() {
            return sort;
        }

        @Override
        public String toString() {
            return detail == null ? "" : detail;
        }
    }

    /**
     * Holds the sort choices for profile listings, with its own labels that need their own
     * localize call.
     */
    static public enum SORTED_BY_PROFILE {
        NEW("new", R.string.enum_sorted_by_profile_new), HOT("hot", R.string.enum_sorted_by_profile_hot), TOP("top", R.string.enum_sorted_by_profile_top), CONTROVERSIAL("controversial", R.string.enum_sorted_by_profile_cont);
        private final String value;
        private final int detailRes;
        private String detail;

        SORTED_BY_PROFILE(String value, int detail) {
            this.value = value;
            this.detailRes = detail;
        }

        public static void localize(Context context) {
            for (SORTED_BY_PROFILE fs : SORTED_BY_PROFILE.values()) {
                fs.detail = context.getResources().getString(fs.detailRes);
            }
        }

        public String getValue() {
            return value;
        }
        @Override
        public String toString() {
            return detail == null ? "" : detail;
        }
    }

    /**
     * Called at most once per request, and only when the response is non-null and parses. Network
     * or parse failures never reach it, so callers get no error signal.
     */
    public interface ResultCallback<T> {
        public void onResult(T res);
    }

    /**
     * Inner class, so each instance also holds a reference to the enclosing client. Subclasses
     * only have to implement onResult.
     */
    abstract class UserAgentHandler extends ResponseCallback {
        private HashMap<String, String> headers = new HashMap<>();

        /**
         * Headers are built once per request and handed to HttpHelper through getHeaders.
         */
        public UserAgentHandler(UserAgent userAgent) {
            headers.put("User-Agent", userAgent.toString());
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return headers;
        }

        @Override
        public boolean shouldAddTimestamp() {
            return false;
        }
    }

    /**
     * tid picks the live thread; from, when non-null, is sent as the "after" cursor to page past
     * updates already fetched.
     */
    public void getLiveUpdates(String tid, final String from, final ResultCallback<Listing<LiveUpdate>> callback) {
        String url = BASE_URL + "live/" + tid + "/.json";
        if (from != null) {
            url = url + "?after=" + from;
        }


        // The empty string and null are passed straight through to HttpHelper. The response comes
        // back later through onResult, not from this call.
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                // Parse errors are only printed. Only IOException is caught here, so a response
                // without "data" that makes Listing throw at runtime is not caught here.
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    Listing<LiveUpdate> lst;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        lst = new Listing<>(tree.get("data"), LiveUpdate.class);
                        callback.onResult(lst);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reads the thread's metadata from about.json and builds a LiveThread from its "data" node.
     */
    public void getLiveThread(String id, final ResultCallback<LiveThread> callback) {
        String url = BASE_URL + "live/" + id + "/about.json";
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        callback.onResult(new LiveThread(tree.get("data")));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * url is a path relative to BASE_URL, such as a permalink. sort must not be null, because it
     * is read both for the query and for building the tree.
     */
    public void getSubmissionWithComments(String url, SORTED_BY_COMMENT sort, final ResultCallback<Submission> callback) {
        url = BASE_URL + url;
        String newUrl = url + ".json";
        // For a permalink with no query, "r/x/comments/abc/t/" becomes "…/t/.json?sort=confidence"
        // for BEST.
        if (!newUrl.contains("?")) {
            newUrl = newUrl + "?";
        } else {
            // When a query exists, .json goes before the first "?" of the full URL:
            // "…/abc/?context=3" becomes "…/abc/.json?context=3&sort=…". The replacement is made
            // on url, not newUrl, so the early ".json" suffix is dropped.
            newUrl = url.replaceFirst("\\?", ".json?") + "&";
        }
        newUrl = newUrl + "sort=" + sort.getValue();
        HttpHelper.getTextAsync(this.context, newUrl, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    Submission submission;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        // The response holds the submission and its comments; SubmissionSerializer
                        // splits them and orders the comments by the chosen CommentSort.
                        submission = SubmissionSerializer.withComments(tree, sort.getSort());
                        callback.onResult(submission);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * subreddit is expected to start with "/", as in "/r/android". Null or empty means the site
     * root.
     */
    public void getSubreddit(@Nullable String subreddit, final ResultCallback<Subreddit> callback) {
        // Drops the trailing "/" of BASE_URL so a leading "/" on subreddit doesn't double it.
        // "/r/android" gives BASE_URL + "r/android/about.json".
        String url = BASE_URL.substring(0, BASE_URL.length() - 1);
        if (subreddit != null && subreddit.compareTo("") != 0) {
            url = url + subreddit;
        } else {
            url = url + "/";
        }
        // Handles subreddit paths given with or without a trailing slash, so both produce a single
        // "/about.json".
        if (url.endsWith("/")) {
            url = url + "about.json";
        } else {
            url = url + "/about.json";
        }
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        // Uses the "data" node when present and the whole tree otherwise, so both
                        // the wrapped and unwrapped response shapes build a Subreddit.
                        if (tree.get("data") != null) {
                            tree = tree.get("data");
                        }
                        callback.onResult(new Subreddit(tree));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adds "r/" in front of a bare name, such as "pics"; getListing then trims any slashes.
     */
    public void getSubredditListing(@Nullable String subreddit, final Endpoints endpoint, int limit, @Nullable String after, final ResultCallback<SubmissionList> callback) {
        this.getListing("r/" + subreddit, endpoint, limit, after, callback);
    }

    /**
     * A null or empty subreddit lists the site-wide endpoint. limit 0 means the default page size
     * of 25. after is the cursor from the previous page.
     */
    public void getListing(@Nullable String subreddit, final Endpoints endpoint, int limit, @Nullable String after, final ResultCallback<SubmissionList> callback) {
        String url = BASE_URL;
        if (subreddit != null && subreddit.compareTo("") != 0) {
            // Slashes are trimmed from both ends because the name sits between BASE_URL, which
            // ends in "/", and the endpoint URI appended next.
            if (subreddit.startsWith("/")) {
                subreddit = subreddit.substring(1, subreddit.length());
            }
            url = url + (subreddit.endsWith("/") ? subreddit.substring(0, subreddit.length() - 1) : subreddit);
        }
        // Example: "/r/pics/" with limit 0 and after "t3_x" gives BASE_URL + "r/pics" + the
        // endpoint URI + ".json?after=t3_x&limit=25".
        url = url + endpoint.getEndpoint().getUri() + ".json";
        // Same page-size and cursor rule as getSubreddits and getUserListing; only a non-empty
        // after adds the cursor.
        int pageSize = 25;
        if (limit != 0) {
            pageSize = limit;
        }
        if (after != null && after.compareTo("") != 0) {
            url = url + "?after=" + after;
            url = url + "&limit=" + pageSize;
        } else {
            url = url + "?limit=" + pageSize;
        }
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    try {
                        SubmissionList lst = new SubmissionList();
                        // The raw response text is kept next to the parsed listing, so callers can
                        // store or re-parse it without fetching again.
                        lst.json = String.valueOf(result);
                        tree = om.readTree(String.valueOf(result));
                        lst.lst = new Listing<PublicContribution>(tree.get("data"), PublicContribution.class);
                        callback.onResult(lst);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Passes null so getSubreddit asks for the root about.json.
     */
    public void getFrontPageSubreddit(ResultCallback<Subreddit> callback) {
        getSubreddit(null, callback);
    }

    /**
     * The front page is the site-wide HOT listing.
     */
    public void getFrontPage(int limit, @Nullable String after, ResultCallback<SubmissionList> callback) {
        getEndpointSubmissions(Endpoints.HOT, limit, after, callback);
    }

    public void getEndpointSubmissions(Endpoints endpoint, int limit, @Nullable String after, ResultCallback<SubmissionList> callback) {
        getListing(null, endpoint, limit, after, callback);
    }

    /**
     * Pages through subreddits.json: limit 0 becomes 25, and a non-empty after is sent before the
     * limit.
     */
    public void getSubreddits(int limit, @Nullable String after, final ResultCallback<Listing<Subreddit>> callback) {
        String url = BASE_URL + "subreddits.json";
        int pageSize = 25;
        if (limit != 0) {
            pageSize = limit;
        }
        if (after != null && after.compareTo("") != 0) {
            url = url + "?after=" + after;
            url = url + "&limit=" + pageSize;
        } else {
            url = url + "?limit=" + pageSize;
        }
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    Listing<Subreddit> lst;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        lst = new Listing<>(tree.get("data"), Subreddit.class);
                        callback.onResult(lst);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * An empty sub gives the combined "user/<name>/.json" listing.
     */
    public void getUserContributions(String userName, int limit, @Nullable String after, ResultCallback<Listing<Contribution>> callback) {
        getUserListing(userName, "", limit, after, callback);
    }

    /**
     * sub picks one listing under the user, such as submitted or comments. Paging follows the same
     * 25-default rule as getListing.
     */
    public void getUserListing(String userName, String sub, int limit, @Nullable String after, final ResultCallback<Listing<Contribution>> callback) {
        // userName and sub are joined into the path as given, with no encoding.
        String url = BASE_URL + "user/" + userName + "/" + sub + ".json";
        int pageSize = 25;
        if (limit != 0) {
            pageSize = limit;
        }
        if (after != null && after.compareTo("") != 0) {
            url = url + "?after=" + after;
            url = url + "&limit=" + pageSize;
        } else {
            url = url + "?limit=" + pageSize;
        }
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    Listing<Contribution> lst;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        lst = new Listing<>(tree.get("data"), Contribution.class);
                        callback.onResult(lst);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * subreddit, when given, must start with "/". sort, from and type are dereferenced
     * unconditionally, so none of them may be null.
     */
    public void search(String query, String subreddit, final SEARCH_TYPE type, int limit, final SORTED_BY sort, final FROM_TIME from, @Nullable String after, ResultCallback<Listing<Thing>> callback) {
        boolean isSubReddit = false;
        String url = BASE_URL;
        if (subreddit != null && subreddit.compareTo("") != 0) {
            isSubReddit = true;
            // substring(1) drops the leading "/" and a trailing "/" is ensured: "/r/pics" becomes
            // "r/pics/search.json".
            url = url + subreddit.substring(1) + (subreddit.endsWith("/") ? "" : "/");
        }
        url = url + "search.json";
        int pageSize = 25;
        if (limit != 0) {
            pageSize = limit;
        }
        if (after != null && after.compareTo("") != 0) {
            url = url + "?after=" + after;
            url = url + "&limit=" + pageSize;
        } else {
            url = url + "?limit=" + pageSize;
        }
        // query goes in as given, so the caller must encode any characters that are reserved in a
        // URL.
        url = url + "&q=" + query;
        if (sort.getValue() != null)
            url = url    + "&sort=" + sort.getValue();
        if (from.getValue() != null)
            url = url + "&t=" + from.getValue();
        if (type.getValue() != null)
            url = url + "&type=" + type.getValue();
        // Without restrict_sr the server would search the whole site even under a subreddit path.
        if (isSubReddit) {
            url = url + "&restrict_sr=on";
        }
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    Listing<Thing> lst;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        // Of all the methods here, only this one calls back with null, when the
                        // response has no "data" node. Callers must handle a null listing.
                        if (tree != null && tree.get("data") != null) {
                            lst = new Listing<>(tree.get("data"), Thing.class);
                            callback.onResult(lst);
                        } else {
                            callback.onResult(null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Unlike the paged methods, limit is sent as given, with no 25 default, and no cursor is
     * supported.
     */
    public void searchSubreddits(String query, int limit, final ResultCallback<Listing<Subreddit>> callback) {
        String url = BASE_URL + "subreddits/search.json?q=" + query;
        // The query string starts earlier with "?q=", so the limit is added with "&".
        url = url + "&limit=" + limit;
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    Listing<Subreddit> lst;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        lst = new Listing<>(tree.get("data"), Subreddit.class);
                        callback.onResult(lst);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds an Account from the "data" node of the user's about.json.
     */
    public void getUser(String name, ResultCallback<Account> callback) {
        String url = BASE_URL + "user/" + name + "/about.json";
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        callback.onResult(new Account(tree.get("data")));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The trophies response is not mapped to a model; callers get the parsed tree and must walk it
     * themselves.
     */
    public void getUserTrophies(String name, ResultCallback<JsonNode> callback) {
        String url = BASE_URL + "user/" + name + "/trophies.json";
        HttpHelper.getTextAsync(this.context, url, "", null, new UserAgentHandler(this.userAgent) {
            @Override
            public void onResult(Object result) {
                if (result != null && callback != null) {
                    ObjectMapper om = new ObjectMapper();
                    JsonNode tree;
                    try {
                        tree = om.readTree(String.valueOf(result));
                        // The whole tree is passed on without reading its "data" node.
                        callback.onResult(tree);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
