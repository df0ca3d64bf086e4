/*
 * Receives messages from the phone and forwards their content to the MainActivity instance. A
 * WearConnector for the sending peer is created when a peer connects or a message arrives, and
 * cleared when a peer disconnects. Messages are handled by path: the response path carries a UTF-8
 * JSON array of feed items, and the no-network path carries no payload that is read.
 */
package org.cylerix.dk.redfeed;

import android.view.View;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.cylerix.dk.redfeed.data.WearMainResponse;

public class WearableListenerServiceImplementation extends WearableListenerService {

    private WearConnector wc;

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        // Only the first peer gets a connector; later connects keep the existing one until a
        // disconnect clears it.
        if (wc == null) {
            wc = new WearConnector(this, peer.getId());
        }
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        // Any peer disconnect clears the connector, and the next message recreates it from its
        // source node.
        wc = null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        if (wc == null) {
            wc = new WearConnector(this, messageEvent.getSourceNodeId());
        }
        ParseMessage(messageEvent);
    }

    public void ParseMessage(MessageEvent messageEvent){
        if(messageEvent.getPath().equals("redfeed/main/response")) {
            if (messageEvent.getData() != null) {
                String data = new String(messageEvent.getData(), Charset.forName("UTF-8"));
                Gson gson = new Gson();
                // A TypeToken is used because a plain class literal cannot carry the generic
                // element type, so Gson would not know to build WearMainResponse items.
                ArrayList<WearMainResponse> response = gson.fromJson(data, new TypeToken<ArrayList<WearMainResponse>>(){}.getType());

                // Loading is cleared before adding. Add replaces the list's trailing load-more
                // row, and for an empty array it only hides the progress bar and leaves the list
                // as it is.
                MainActivity.GetInstance().ClearLoading();
                MainActivity.GetInstance().Add(response);
            }
        } else if (messageEvent.getPath().equals("redfeed/main/nonet")) {
            // For the no-network path, loading is cleared and the no-network view is shown without
            // reading the message data.
            MainActivity.GetInstance().ClearLoading();
            MainActivity.GetInstance().NoNetVisibility(View.VISIBLE);
        }
    }
}
