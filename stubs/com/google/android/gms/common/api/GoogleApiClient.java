// Stand-in for Play services' client: connects at once to the in-process wearable stand-in.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private volatile boolean connected;

    public void blockingConnect(long timeout, TimeUnit unit) {
        // Always succeeds at once; the library's call may time out or fail.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
