/*
 * Wraps a Wearable API client that sends messages to a single peer node. With a delegate, it looks
 * up a connected node on a background thread and reports success through
 * IWearConnector.onConnected; with a node id, it can send at once. Each background task locks the
 * shared client, connects for up to 2000 ms, does its work and disconnects. sendMessage does
 * nothing until nodeId is known.
 */
package org.cylerix.dk.redfeed;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearConnector {
    /**
     * This is the peer that messages go to. It is null until the node-id constructor or the lookup
     * sets it.
     */
    private String nodeId;
    private GoogleApiClient client;
    private Context ctx;
    /**
     * The delegate is null when the connector is built with a node id, and only the lookup path
     * calls it.
     */
    private IWearConnector delegate;

    public WearConnector(Context ctx, IWearConnector delegate) {
        this.ctx = ctx;
        this.delegate = delegate;
        initApi();
    }

    /**
     * This constructor skips the node lookup because the caller already knows the peer, as the
     * listener service does from a peer or message event.
     */
    public WearConnector(Context ctx, String nodeId) {
        this.ctx = ctx;
        this.nodeId = nodeId;
        client = getGoogleApiClient(ctx);
    }

    private void initApi() {
        client = getGoogleApiClient(ctx);
        retrieveDeviceNode();
    }

    /**
     * The client is built but not connected here; each task connects for itself.
     */
    private GoogleApiClient getGoogleApiClient(Context context) {
        return new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .build();
    }

    private void retrieveDeviceNode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the shared client until it disconnects, so a send started from onConnected
                // connects after that.
                synchronized (client) {
                    client.blockingConnect(2000, TimeUnit.MILLISECONDS);
                    NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client).await();
                    List<Node> nodes = result.getNodes();
                    // Only the first connected node is used. When there are none, nodeId stays
                    // null, the delegate is not called, and later sendMessage calls do nothing.
                    if (nodes.size() > 0) {
                        nodeId = nodes.get(0).getId();
                        if (delegate != null) {
                            // onConnected runs on this background thread, not the main thread,
                            // while the client lock is still held.
                            delegate.onConnected(WearConnector.this);
                        }
                    }
                    client.disconnect();
                }
            }
        }).start();
    }

    public void sendMessage(final String path, final byte[] message) {
        // The check runs on the caller's thread before any worker starts, so no thread is created
        // while the node is unknown.
        if (nodeId != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each send connects and disconnects on its own thread, so no connection is
                    // held between messages; one send at a time holds the shared client.
                    synchronized (client) {
                        client.blockingConnect(2000, TimeUnit.MILLISECONDS);
                        Wearable.MessageApi.sendMessage(client, nodeId, path, message).await();
                        client.disconnect();
                    }
                }
            }).start();
        }
    }

    public interface IWearConnector {
        void onConnected(WearConnector wc);
    }
}
