// Stand-in for Play services wearable's entry point. No watch is paired unless a test connects one with
// connectNode; the listener services alive in this process then hear of it.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    /**
     * The library has no such call; its peers come from real pairing.
     */
    public static void connectNode(final String id) {
        Node node = () -> id;
        NodeApi.nodes.add(node);
        for (WearableListenerService service : WearableListenerService.LIVE) service.onPeerConnected(node);
    }

    public static void disconnectNode(String id) {
        for (Node node : NodeApi.nodes) {
            if (node.getId().equals(id)) {
                NodeApi.nodes.remove(node);
                for (WearableListenerService service : WearableListenerService.LIVE) service.onPeerDisconnected(node);
            }
        }
    }
}
