// Stand-in for net.dean.jraw.http.UserAgent: the User-Agent header value sent with each request.
package net.dean.jraw.http;

public class UserAgent {
    private final String value;

    private UserAgent(String value) {
        this.value = value;
    }

    public static UserAgent of(String raw) {
        return new UserAgent(raw);
    }

    /** In the site's asked-for form "platform:appId:version (by /u/user)". */
    public static UserAgent of(String platform, String appId, String version, String redditUser) {
        return new UserAgent(platform + ":" + appId + ":" + version + " (by /u/" + redditUser + ")");
    }

    @Override
    public String toString() {
        return value;
    }
}
