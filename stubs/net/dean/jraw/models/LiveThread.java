// Stand-in for net.dean.jraw.models.LiveThread: the "about" of a live thread, made from the thread's data.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class LiveThread extends Thing {
    public LiveThread(JsonNode data) {
        super(data);
    }

    /** True while the thread is live. */
    public Boolean getState() {
        return "live".equals(text("state"));
    }

    public Integer getViewerCount() {
        return integer("viewer_count");
    }

    public String getWebsocketUrl() {
        return text("websocket_url");
    }
}
