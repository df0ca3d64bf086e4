// Stand-in for net.dean.jraw.managers.MultiRedditManager: changes the signed-in user's multireddits, each known by
// its path user/<user>/m/<name>.
package net.dean.jraw.managers;

import net.dean.jraw.ApiException;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.MultiRedditUpdateRequest;
import net.dean.jraw.http.RestResponse;

public class MultiRedditManager {
    private final RedditClient client;

    public MultiRedditManager(RedditClient client) {
        this.client = client;
    }

    private String multipath(String owner, String name) {
        return "user/" + owner + "/m/" + name;
    }

    private String multipath(String name) {
        return multipath(client.getAuthenticatedUser(), name);
    }

    private RestResponse send(HttpRequest.Builder request) {
        return client.execute(request.build());
    }

    private void sendOrThrow(HttpRequest.Builder request) throws ApiException {
        RestResponse response = send(request);
        if (response.hasErrors()) throw response.getError();
    }

    public void createOrUpdate(MultiRedditUpdateRequest request) throws ApiException {
        sendOrThrow(client.request().path("/api/multi/" + multipath(request.getOwner(), request.getMultiName()))
                .put(JrawUtils.mapOf("model", request.getModel())));
    }

    public void copy(String from, String to) throws ApiException {
        sendOrThrow(client.request().path("/api/multi/copy")
                .post(JrawUtils.mapOf("from", multipath(from), "to", multipath(to), "display_name", to)));
    }

    public void rename(String from, String to) throws ApiException {
        sendOrThrow(client.request().path("/api/multi/rename")
                .post(JrawUtils.mapOf("from", multipath(from), "to", multipath(to), "display_name", to)));
    }

    /**
     * The site's answer is dropped unchecked, so an error reply goes unnoticed, unlike JRAW, whose
     * manager throws on an error; updateDescription and addSubreddit below do the same.
     */
    public void delete(String name) {
        send(client.request().path("/api/multi/" + multipath(name)).delete());
    }

    public void updateDescription(String name, String description) {
        send(client.request().path("/api/multi/" + multipath(name) + "/description")
                .put(JrawUtils.mapOf("model", JrawUtils.toJson(JrawUtils.MAPPER.createObjectNode().put("body_md", description)))));
    }

    public void addSubreddit(String multiName, String subreddit) {
        send(client.request().path("/api/multi/" + multipath(multiName) + "/r/" + subreddit)
                .put(JrawUtils.mapOf("model", JrawUtils.toJson(JrawUtils.MAPPER.createObjectNode().put("name", subreddit)))));
    }
}
