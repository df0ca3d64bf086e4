package org.cylerix.dk.redfeed;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two modes: with a listener it looks up a connected node in the background; with a known node id
 * it connects only when sending.
 */
public class WearableClient {


    private String nodeId;
    private Context context;
    private GoogleApiClient client;
    private NodeListener listener;

    public WearableClient(Context c, NodeListener listener) {
        this.context = c;
        this.listener = listener;
        // The lookup runs on a new thread, so onNodeConnected is called on that thread, not the
        // main thread.
        this.connect();
    }

    public WearableClient(Context c, String nodeId) {
        this.context = c;
        this.nodeId = nodeId;
        this.client = buildClient(c);
    }


    public interface NodeListener {
        void onNodeConnected(WearableClient client);
    }

    private void connect() {
        client = buildClient(context);
        findConnectedNode();
    }

    private GoogleApiClient buildClient(Context c) {
        return new GoogleApiClient.Builder(c).addApi(Wearable.API).build();
    }

    /**
     * Find a connected node to send messages to.
     */
    private void findConnectedNode() {
        new Thread(new Runnable() {
            public void run() {
                // Holds the shared client until it disconnects, so a send started from onNodeConnected
                // connects after that.
                synchronized (client) {
                    // Waits at most 2000 ms to connect.
                    client.blockingConnect(2000L, TimeUnit.MILLISECONDS);
                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                    List<Node> connectedNodes = nodes.getNodes();
                    // use the first connected node
                    if (connectedNodes.size() > 0) {
                        nodeId = connectedNodes.get(0).getId();
                        if (listener != null) {
                            listener.onNodeConnected(WearableClient.this);
                        }
                    }
                    // Disconnects after the lookup; each sendMessage connects again.
                    client.disconnect();
                }
            }
        }).start();
    }

    public void sendMessage(final String path, final byte[] data) {
        // Without a node id the message is dropped silently. Each send uses its own thread and its
        // own connect and disconnect, one send at a time on the shared client.
        if (nodeId != null) {
            new Thread(new Runnable() {
                public void run() {
                    synchronized (client) {
                        client.blockingConnect(2000L, TimeUnit.MILLISECONDS);
                        Wearable.MessageApi.sendMessage(client, nodeId, path, data).await();
                        client.disconnect();
                    }
                }
            }).start();
        }
    }
}
