// Stand-in for one StartApp native ad (none is ever loaded here).
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    String getImageUrl();

    Bitmap getImageBitmap();

    void sendClick(Context context);

    void sendImpression(Context context);
}
