// Small replacement for autobahn's connection handler, by the name the library gives it; the app
// subclasses it and overrides the callbacks it needs.
package de.tavendo.autobahn;

public class WebSocketHandler implements WebSocket.WebSocketConnectionObserver {
    @Override
    public void onOpen() {
    }

    @Override
    public void onClose(WebSocketCloseNotification code, String reason) {
    }

    @Override
    public void onTextMessage(String payload) {
    }
}
