// Stand-in for Splunk Mint crash reporting (no report service here): accepts every call and drops it.
package com.splunk.mint;

import android.content.Context;

import java.util.Map;

/**
 * Every method body is empty, so nothing is reported or recorded, unlike Splunk Mint, which starts
 * a session and sends crashes, events and exceptions.
 */
public class Mint {
    public static void setUserOptOut(boolean optOut) {
    }

    public static void disableNetworkMonitoring() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void flush() {
    }

    public static void closeSession(Context context) {
    }

    public static void leaveBreadcrumb(String crumb) {
    }

    public static void logEvent(String name, MintLogLevel level) {
    }

    public static void logEvent(String name, MintLogLevel level, Map<String, Object> data) {
    }

    public static void logException(Exception e) {
    }

    public static void logExceptionMap(Map<String, Object> data, Exception e) {
    }
}
