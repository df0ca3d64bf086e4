// Stand-in for the licence library's checker: the licence server always refuses, answering
// dontAllow(Policy.NOT_LICENSED) on the main thread; no key, setting or flag lets it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /**
     * The key is never read; the library's checker rejects a key it cannot decode.
     */
    public LicenseChecker(Context context, Policy policy, String publicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
