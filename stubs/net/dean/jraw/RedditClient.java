// Stand-in for net.dean.jraw.RedditClient (the API client library is served by no registry): sends requests over
// HTTP to the base URL, system property "redfeed.base_url" (default https://www.reddit.com/). After login every
// request carries the session cookie and modhash the login answered.
package net.dean.jraw;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.http.oauth.OAuthHelper;
import net.dean.jraw.models.Captcha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RedditClient {
    private final UserAgent userAgent;
    private String user;
    private String modhash;
    private String cookie;

    public RedditClient(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public static String baseUrl() {
        return System.getProperty("redfeed.base_url", "https://www.reddit.com/");
    }

    public HttpRequest.Builder request() {
        return new HttpRequest.Builder();
    }

    /**
     * Sends the request and gives the answer whatever its status. A GET outside /api/ asks for the ".json" form of
     * the page. A failure to connect is thrown as an IllegalStateException.
     */
    public RestResponse execute(HttpRequest request) {
        String path = ("/" + request.getPath()).replaceAll("/{2,}", "/");
        if (request.getMethod().equals("GET") && !path.startsWith("/api/") && !path.endsWith(".json")) path += ".json";
        try {
            String url = baseUrl() + path.substring(1);
            if (!request.getQuery().isEmpty()) url += "?" + encode(request.getQuery());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("User-Agent", userAgent.toString());
            if (cookie != null) {
                connection.setRequestProperty("Cookie", "reddit_session=" + cookie);
                connection.setRequestProperty("X-Modhash", modhash);
            }
            if (request.getForm() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(encode(request.getForm()).getBytes("UTF-8"));
                out.close();
            }
            // An error status is returned like any other; the library's execute throws a
            // NetworkException for it.
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                in.close();
            }
            return new RestResponse(status, body.toString("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(request.getMethod() + " " + path + " failed", e);
        }
    }

    private static String encode(Map<String, String> values) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (encoded.length() > 0) encoded.append('&');
            encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }

    /** Signs in with a user name and password; the site's error code is the exception's reason. */
    public void login(Credentials credentials) throws ApiException {
        RestResponse response = execute(request().path("/api/login").post(JrawUtils.mapOf(
                "user", credentials.getUsername(), "passwd", credentials.getPassword(), "api_type", "json")).build());
        if (response.hasErrors()) throw response.getError();
        JsonNode data = response.getJson().path("json").path("data");
        modhash = data.path("modhash").asText();
        cookie = data.path("cookie").asText();
        user = credentials.getUsername();
    }

    /** Ends the session on the site and forgets it; does nothing when not signed in. */
    public void logout() {
        if (cookie == null) return;
        execute(request().path("/logout").post(JrawUtils.mapOf("uh", modhash)).build());
        user = null;
        modhash = null;
        cookie = null;
    }

    /** The signed-in user's name, or null. */
    public String getAuthenticatedUser() {
        return user;
    }

    public OAuthHelper getOAuthHelper() {
        return new OAuthHelper(this);
    }

    public boolean needsCaptcha() {
        JsonNode answer = execute(request().path("/api/needs_captcha").build()).getJson();
        return answer != null && answer.asBoolean();
    }

    public Captcha getNewCaptcha() throws ApiException {
        RestResponse response = execute(request().path("/api/new_captcha").post(JrawUtils.mapOf("api_type", "json")).build());
        if (response.hasErrors()) throw response.getError();
        return new Captcha(response.getJson().path("json").path("data").path("iden").asText());
    }

    /** The community's text for submitters, or null. */
    public String getSubmitText(String subreddit) {
        JsonNode answer = execute(request().path("/r/" + subreddit + "/api/submit_text").build()).getJson();
        return answer == null ? null : answer.path("submit_text").textValue();
    }
}
