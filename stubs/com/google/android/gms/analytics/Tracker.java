// Stand-in for Play services analytics' Tracker: accepts hits and drops them.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
    }

    /**
     * Has no effect here.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }
}
