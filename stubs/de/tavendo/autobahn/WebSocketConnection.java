// Small replacement for autobahn's WebSocket connection, handing on to org.java-websocket, by the
// names the library gives them: connect(uri, observer) connects, disconnect() disconnects, reconnect()
// reconnects a closed connection. Callbacks run on the socket's thread.
package de.tavendo.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

public class WebSocketConnection implements WebSocket {
    private WebSocketClient client;

    public void connect(URI uri, final WebSocketConnectionObserver observer) {
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // This runs on the socket's thread, where the library posts its callbacks to the
                // main thread.
                observer.onOpen();
            }

            @Override
            public void onMessage(String message) {
                observer.onTextMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Every other code, protocol errors too, counts as a lost connection.
                observer.onClose(code == CloseFrame.NORMAL ? WebSocketCloseNotification.NORMAL
                        : code == CloseFrame.NEVER_CONNECTED ? WebSocketCloseNotification.CANNOT_CONNECT
                        : WebSocketCloseNotification.CONNECTION_LOST, reason);
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }

    public void disconnect() {
        if (client != null) client.close();
    }

    public void reconnect() {
        if (client != null && client.isClosed()) client.reconnect();
    }
}
