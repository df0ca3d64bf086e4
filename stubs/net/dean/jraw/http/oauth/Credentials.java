// Stand-in for net.dean.jraw.http.oauth.Credentials: the user name and password RedditClient.login signs in with.
package net.dean.jraw.http.oauth;

public class Credentials {
    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
