// Small replacement for the autobahn WebSocket types, by the names the library gives them: the observer hears
// onOpen() on open, onClose(code, reason) on close and onTextMessage(text) for each text message.
package de.tavendo.autobahn;

public interface WebSocket {
    interface WebSocketConnectionObserver {
        /**
         * There are fewer close kinds than the library's observer has.
         */
        enum WebSocketCloseNotification { NORMAL, CANNOT_CONNECT, CONNECTION_LOST }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);
    }
}
