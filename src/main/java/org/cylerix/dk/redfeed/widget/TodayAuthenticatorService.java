/*
 * Bound service that creates an AccountAuthenticator in onCreate and returns its binder from
 * onBind. Android calls onCreate before onBind, so the field is set before any client binds.
 */
package org.cylerix.dk.redfeed.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TodayAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    public TodayAuthenticatorService() {
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
