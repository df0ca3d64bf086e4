/*
 * Persists an integer show status per showcase id in a private SharedPreferences file, under the
 * key "status_" followed by the id. Instance methods read and write the status for the id given at
 * construction, and the static helpers work on any id or on the whole file.
 */
package org.cylerix.dk.redfeed.shared;

import android.content.Context;

/**
 * Simple way to store information about whether we've currently shown a showcaseview. It uses `SharedPreferences`.
 *
 * **/
public class ShowcaseStatusStore {

    //put all possible statuses in here.
   public static int STATUS_DEFAULT = 0;
   public static int STATUS_CLEARED = -1;
    public static int STATUS_SHOWN = 1;

    private String showcaseId = null;
    private Context context;

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String KEY_PREFIX = "status_";


    public ShowcaseStatusStore(Context context, String showcaseId) {
        this.context = context;
        this.showcaseId = showcaseId;
    }

    public int getStatus() {
        // An id with no stored value reads as STATUS_DEFAULT.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_PREFIX + showcaseId, STATUS_DEFAULT); // default
    }

    boolean isCleared() {
        return getStatus() == STATUS_CLEARED;
    }

    void markCleared() {
        setStatus(STATUS_CLEARED);
    }

    public void setStatus(int status) {
        // apply() queues the disk write in the background and returns at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_PREFIX + showcaseId, status).apply();
    }

    public void setStatusNow(int status) {
        // commit() writes synchronously, so the value is on disk when this returns.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_PREFIX + showcaseId, status).commit();
    }

    public void resetStatus() {
        resetStatusFor(this.context, this.showcaseId);
    }

    static void resetStatusFor(Context context, String showcaseId) {
        // Stores STATUS_DEFAULT rather than removing the key; getStatus reads the same either way.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_PREFIX + showcaseId, STATUS_DEFAULT).apply();
    }

    public static void clearAllStatuses(Context context) {
        // Removes the status of every id in the file, not just this one.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * After this, any instance method that touches preferences throws NullPointerException.
     */
    public void detachContext() {
        this.context = null;
    }
}
