// Stand-in for the link-sharing site's server (not its code): the live threads' WebSocket. A viewer connects to
// /live/<thread>; each update, strike and delete on that thread and each change in its viewer count is pushed to it.
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

class LiveSocket extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);

    LiveSocket(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    void begin() throws InterruptedException {
        start();
        started.await();
    }

    String url(String live) {
        return "ws://" + getAddress().getAddress().getHostAddress() + ":" + getPort() + "/live/" + live;
    }

    int viewers(String live) {
        int n = 0;
        for (WebSocket c : getConnections()) if (live.equals(c.getAttachment())) n++;
        return n;
    }

    void push(String live, String type, JsonNode payload) {
        ObjectNode o = Store.FACTORY.objectNode();
        o.put("type", type);
        o.set("payload", Store.escape(payload));
        String text = o.toString();
        for (WebSocket c : getConnections()) if (live.equals(c.getAttachment()) && c.isOpen()) c.send(text);
    }

    private void activity(String live) {
        ObjectNode p = Store.FACTORY.objectNode();
        p.put("count", viewers(live));
        // The count is always the exact number of sockets open on this thread, and it is always
        // flagged as not fuzzed. The real site can send a fuzzed viewer count and uses this flag
        // to say so.
        p.put("fuzzed", false);
        push(live, "activity", p);
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake handshake) {
        String live = handshake.getResourceDescriptor().replaceFirst("^/live/", "").replaceFirst("[/?].*$", "");
        c.setAttachment(live);
        activity(live);
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
        String live = c.getAttachment();
        if (live != null) activity(live);
    }

    @Override
    public void onMessage(WebSocket c, String message) {
    }

    @Override
    public void onError(WebSocket c, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
