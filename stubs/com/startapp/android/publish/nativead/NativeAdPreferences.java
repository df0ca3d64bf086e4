// Stand-in for StartApp's native ad request options; no ad is requested, so the size is not kept.
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {
    public enum NativeAdBitmapSize { SIZE100X100, SIZE150X150, SIZE340X340 }

    public void setImageSize(NativeAdBitmapSize size) {
    }
}
