/*
 * Creates one FeedSyncAdapter when the service starts and returns its binder to every bind, so the
 * system's sync manager drives that single adapter.
 */
package org.cylerix.dk.redfeed.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts FeedSyncAdapter for the system's sync manager.
 */
public class FeedSyncService extends Service {

    private FeedSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        syncAdapter = new FeedSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
