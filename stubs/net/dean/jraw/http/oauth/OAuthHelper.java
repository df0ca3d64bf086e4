// Stand-in for net.dean.jraw.http.oauth.OAuthHelper: signing out. The client's one session stands for both of the
// app's tokens, so whichever is revoked first ends it.
package net.dean.jraw.http.oauth;

import net.dean.jraw.RedditClient;

public class OAuthHelper {
    private final RedditClient client;

    public OAuthHelper(RedditClient client) {
        this.client = client;
    }

    /**
     * Ignores the credentials and sends no request, only ending the client's session here; JRAW's
     * OAuthHelper instead asks the site to revoke the token.
     */
    public void revokeAccessToken(Credentials credentials) {
        client.logout();
    }

    public void revokeRefreshToken(Credentials credentials) {
        client.logout();
    }
}
