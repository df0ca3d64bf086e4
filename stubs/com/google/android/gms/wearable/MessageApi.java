// Stand-in for Play services wearable's message API: a message to a connected node reaches every
// WearableListenerService alive in this process (each handles its own paths), on the sender's thread;
// to any other node, or from a client that is not connected, it goes nowhere. The send has already ended when
// its pending result is returned.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {
    static final String LOCAL_NODE_ID = "local";

    public PendingResult<Void> sendMessage(GoogleApiClient client, String nodeId, final String path, final byte[] data) {
        if (!client.isConnected()) return new PendingResult<Void>(null);
        for (Node node : Wearable.NodeApi.nodes) {
            if (node.getId().equals(nodeId)) {
                MessageEvent event = new MessageEvent() {
                    public String getPath() {
                        return path;
                    }

                    public byte[] getData() {
                        return data;
                    }

                    public String getSourceNodeId() {
                        // Every message carries the fixed sender id "local", whichever client sent
                        // it.
                        return LOCAL_NODE_ID;
                    }
                };
                for (WearableListenerService service : WearableListenerService.LIVE) service.onMessageReceived(event);
                break;
            }
        }
        // The result is null, where the library's gives a SendMessageResult with a status and a
        // request id.
        return new PendingResult<Void>(null);
    }
}
