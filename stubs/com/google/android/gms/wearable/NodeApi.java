// Stand-in for Play services wearable's node API: lists the nodes a test connected through Wearable.connectNode.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
    final List<Node> nodes = new CopyOnWriteArrayList<>();

    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> found = client.isConnected() ? new ArrayList<>(nodes) : new ArrayList<Node>();
        // The list is copied at this call, and the result has no status, unlike the library's.
        return new PendingResult<GetConnectedNodesResult>(() -> found);
    }
}
