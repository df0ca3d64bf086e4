// Stand-in for StartApp's native ads: loading brings no ad, so the list stays empty.
package com.startapp.android.publish.nativead;

import android.content.Context;

import java.util.ArrayList;

public class StartAppNativeAd {
    private final ArrayList<NativeAdDetails> ads = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return ads;
    }

    public void loadAd(NativeAdPreferences preferences) {
    }
}
