// Stand-in for Play services wearable's node (a paired device).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
