// Stand-in for Play services wearable's listener service: each instance between onCreate and onDestroy
// hears the peers a test connects or disconnects and the messages sent in this process.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class WearableListenerService extends Service {
    static final List<WearableListenerService> LIVE = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LIVE.add(this);
    }

    @Override
    public void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned; the library's service binds to Play services here.
        return null;
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    public void onMessageReceived(MessageEvent event) {
    }
}
