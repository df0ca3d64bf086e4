/*
 * Static logger that routes messages and exceptions to logcat, Splunk Mint and Google Analytics,
 * choosing sinks by a bitmask of TARGET flags. init stores the application context, the minimum
 * level and the default mask, and starts Mint and the Analytics tracker when their flags are set.
 * The plain log, logException and logMessage methods use that stored mask, while the variants
 * taking flags use a caller-given mask instead. A bounded queue of breadcrumbs is shared across
 * calls and appended to each exception text sent to logcat or Analytics, and stop closes the Mint
 * session.
 */
package org.cylerix.dk.redfeed.shared;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.cylerix.dk.redfeed.free.R;

/**
 * Logger class supporting multiple sinks: logcat, Splunk Mint and Google Analytics.
 */
public class Telemetry {

    //logging sink targets
    public final static int TARGET_LOG = 1;
    /**
     * Flags are distinct bits and combine with |; for example TARGET_LOG | TARGET_ANALYTICS is 5.
     */
    public final static int TARGET_MINT = 1 << 1;
    public final static int TARGET_ANALYTICS = 1 << 2;

    /**
     * Key passed to Mint.initAndStartSession.
     */
    private static final String API_KEY = "YOUR_MINT_API_KEY";
    /**
     * Cap shared by the breadcrumb queue and the log message queue.
     */
    private static final int MAX_BREADCRUMBS = 16;
    /**
     * Created lazily by initTracker and reused by every later event.
     */
    private static Tracker tracker;
    /**
     * Set by init; sendEvent and stop use it, so init must run before them.
     */
    private static Context appContext;

    //default these to logcat, error
    private static int minLevel = Log.ERROR;
    /**
     * Mask used by the methods that take no flags argument; init replaces it.
     */
    private static int enabledTargets = TARGET_LOG;
    /**
     * Oldest first; the order exception texts list them in.
     */
    private static Queue<String> breadcrumbs = new LinkedList<String>();
    private static Queue<String> logMessages = new LinkedList<String>();

    /**
     * Synchronized so concurrent first calls create only one tracker; the context is used only on
     * that first call.
     */
    private static synchronized Tracker initTracker(Context context) {
        if(tracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            tracker = ga.newTracker(R.xml.analytics);
        }
        return(tracker);
    }

    /**
     * Null until initTracker has run through init or sendEvent.
     */
    public static synchronized Tracker getTracker() {
        return(tracker);
    }

    /**
     * Also works when the Analytics flag was off at init, since the tracker is created here on
     * demand from appContext.
     */
    public static void sendEvent(String eventCategory, String eventAction, String eventLabel, int value) {
        //existing tracker should be here if init has been called

        Tracker t = initTracker(appContext);

        t.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(eventLabel)
                .setValue(value)
                .build());
    }

    /**
     * Inits GA and Mint for Splunk.
     * @param context
     * @param minLogLevel minimum level to log
     * @param enabledTargets enable what targets to log. Valid constants are TARGET_XXX
     */
    public static void init(Context context, int minLogLevel, int enabledTargets) {
        appContext = context;
        if(hasFlag(enabledTargets, TARGET_MINT)) {
            Mint.setUserOptOut(true);
            Mint.disableNetworkMonitoring(); //We don't want mint to report on network traffic
            // Mint is configured and started only when TARGET_MINT is set.
            Mint.initAndStartSession(context, API_KEY);
        }

        if(hasFlag(enabledTargets, TARGET_ANALYTICS)) {
            //init tracker and enableautotracking
            initTracker(context);
            initTracker(context).enableAutoActivityTracking(true);
        }
        // Level and mask are stored last, so logging calls made before init use the defaults of
        // ERROR and logcat only.
        minLevel = minLogLevel;
        Telemetry.enabledTargets = enabledTargets;
    }

    /**
     * Acts only if the mask stored by init includes Mint.
     */
    public static void stop() {
        if(hasFlag(enabledTargets, TARGET_MINT)) {
            Mint.flush();
            Mint.closeSession(appContext);
        }
    }

    ///////////////////////////
    //// All log functions ////
    ///////////////////////////
    public static boolean hasFlag(int targets, int target) {
        // Bitwise test: targets 5 with target 2 gives 0 and false, while target 4 gives 4 and
        // true.
        return((targets & target) > 0);
    }

    /**
     * ASSERT and ERROR both map to Mint's Error level; any unknown level falls back to Verbose.
     */
    public static MintLogLevel toMintLevel(int level) {
        MintLogLevel mintLevelSev;
        switch(level) {
            case Log.DEBUG:
                mintLevelSev = MintLogLevel.Debug;
                break;
            case Log.ASSERT:
                mintLevelSev = MintLogLevel.Error;
                break;
            case Log.INFO:
                mintLevelSev = MintLogLevel.Info;
                break;
            case Log.VERBOSE:
                mintLevelSev = MintLogLevel.Verbose;
                break;
            case Log.WARN:
                mintLevelSev = MintLogLevel.Warning;
                break;
            case Log.ERROR:
                mintLevelSev = MintLogLevel.Error;
                break;
            default:
                mintLevelSev = MintLogLevel.Verbose;
                break;
        }
        return(mintLevelSev);
    }

    /**
     * Android log levels rise with severity, from VERBOSE 2 to ASSERT 7, so with minLevel at ERROR
     * only ERROR and ASSERT pass. The Analytics branch needs at least two String params: params[0]
     * becomes the category, message the action and params[1] the label.
     */
    public static void logWithFlags(int level, int targets, Object message, Object... params) {
        if (minLevel <= level) {
            if (hasFlag(targets, TARGET_LOG)) {
                logToLogcat(level, message, params);
            }
            if (hasFlag(targets, TARGET_MINT)) {
                logToMint(level, message, params);
            }
            if (hasFlag(targets, TARGET_ANALYTICS)) {
                sendEvent((String)params[0], (String) message, (String) params[1], 1);
            }
        }
    }

    /**
     * Same as logWithFlags but uses the mask stored by init.
     */
    public static void log(int level, Object message, Object... params) {
        if (minLevel <= level) {
            if (hasFlag(enabledTargets, TARGET_LOG)) {
                logToLogcat(level, message, params);
            }
            if (hasFlag(enabledTargets, TARGET_MINT)) {
                logToMint(level, message, params);
            }
            if (hasFlag(enabledTargets, TARGET_ANALYTICS)) {
                sendEvent((String)params[0], (String) message, (String) params[1], 1);
            }
        }
    }

    /**
     * Gated only on ERROR, so a minLevel of ASSERT (7) suppresses all exception reports.
     */
    public static void logException(int flags, Exception e, Object... params) {
        if (minLevel <= Log.ERROR) {
            if (hasFlag(flags, TARGET_LOG)) {
                logExceptionToLogcat(e, params);
            }
            if (hasFlag(flags, TARGET_MINT)) {
                reportExceptionToMint(e, params);
            }
            if (hasFlag(flags, TARGET_ANALYTICS)) {
                sendExceptionReport(e, params);
            }
        }


    }

    /**
     * Same as the flags overload but uses the mask stored by init.
     */
    public static void logException(Exception e, Object... params) {
        if (minLevel <= Log.ERROR) {
            if (hasFlag(enabledTargets, TARGET_LOG)) {
                logExceptionToLogcat(e, params);
            }
            if (hasFlag(enabledTargets, TARGET_MINT)) {
                reportExceptionToMint(e, params);
            }
            if (hasFlag(enabledTargets, TARGET_ANALYTICS)) {
                sendExceptionReport(e, params);
            }
        }
    }

    /**
     * Not filtered by level. The logcat flag adds to the local breadcrumb queue, which later
     * exception texts include, Mint gets its own breadcrumb, and the Analytics flag fills the log
     * message queue.
     */
    public static void logBreadcrumbAndMessage(int logTargets, String message) {
        //add a breadcrumb
        if (hasFlag(logTargets, TARGET_LOG)) {
            addBreadcrumb(message);
        }

        //add for mint
        if (hasFlag(logTargets, TARGET_MINT)) {
            com.splunk.mint.Mint.leaveBreadcrumb(message);
        }

        //add a log message
        if (hasFlag(logTargets, TARGET_ANALYTICS)) {
            addLogMessage(message);
        }
    }

    /**
     * Same routing as logBreadcrumbAndMessage, using the mask stored by init.
     */
    public static void logMessage(String message) {
        //add a breadcrumb
        if (hasFlag(enabledTargets, TARGET_LOG)) {
            addBreadcrumb(message);
        }

        //add for mint
        if (hasFlag(enabledTargets, TARGET_MINT)) {
            com.splunk.mint.Mint.leaveBreadcrumb(message);
        }

        //add a log message
        if (hasFlag(enabledTargets, TARGET_ANALYTICS)) {
            addLogMessage(message);
        }
    }

    //////////////////////////////
    //// All private functions ////
    /////////////////////////////
    private static void logToMint(int level, Object message, Object... params) {
        //message is the event name, params are name,value pairs
        MintLogLevel mintLevel = toMintLevel(level);
        // Params are name/value pairs, so ("user", "42", "screen", "feed") becomes {user=42,
        // screen=feed}. An odd count makes params[i + 1] go past the end of the array.
        if (params != null) {
            Map<String, Object> event;
            event = new HashMap<String, Object>();

            for (int i = 0; i < params.length; i += 2) {
                event.put((String) params[i], params[i + 1]);
            }
            // Varargs called with no arguments give an empty array rather than null, so this
            // length check picks the overload without a map.
            if (params.length > 0) {
                com.splunk.mint.Mint.logEvent((String) message, mintLevel, event);
            } else {
                com.splunk.mint.Mint.logEvent((String) message, mintLevel);
            }
        } else { //no params, just send it
            com.splunk.mint.Mint.logEvent((String) message, mintLevel);
        }
    }

    /**
     * Params are not used, and the tag is always "Logger.java"; an unknown level is logged as
     * verbose.
     */
    private static void logToLogcat(int level, Object message, Object... params) {
        switch(level) {
            case Log.DEBUG:
                Log.d("Logger.java", (String) message);
                break;
            case Log.ASSERT:
                Log.wtf("Logger.java", (String) message);
                break;
            case Log.INFO:
                Log.i("Logger.java", (String) message);
                break;
            case Log.VERBOSE:
                Log.v("Logger.java", (String) message);
                break;
            case Log.WARN:
                Log.w("Logger.java", (String) message);
                break;
            case Log.ERROR:
                Log.e("Logger.java", (String) message);
                break;
            default:
                Log.v("Logger.java", (String) message);
                break;
        }
    }

    private static void reportExceptionToMint(Exception e, Object... params) {
        if(params != null) {
            Map<String, Object> data = new HashMap<String, Object>();

            // A trailing name without a value maps to an empty string: ("id", "7", "extra") gives
            // {id=7, extra=""}.
            for (int i = 0; i < params.length; i += 2) {
                if (params.length > i + 1) {
                    data.put((String) params[i], params[i + 1]);
                } else {
                    data.put((String) params[i], "");
                }
            }
            com.splunk.mint.Mint.logExceptionMap(data, e);
        } else {
            Mint.logException(e);
        }
    }

    /**
     * Builds a sectioned text in which Message and Cause appear only when non-null. Each param is
     * cast to String on its own line, so a non-String param throws ClassCastException. Breadcrumbs
     * follow, oldest first.
     */
    private static void logExceptionToLogcat(Exception e, Object... params) {
        final String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        if(e.getMessage() != null) {
            sb.append("Message:").append(newLine);
            sb.append(e.getMessage()).append(newLine);
        }
        if(e.getCause() != null) {
            sb.append("Cause:").append(newLine);
            sb.append(e.getCause()).append(newLine);
        }
        StackTraceElement[] elems = e.getStackTrace();
        if(elems != null) {
            sb.append("StackTrace:").append(newLine);
            for (StackTraceElement elem : elems) {
               sb.append(elem.toString()).append(newLine);
            }
        }
        sb.append("Data:").append(newLine);
        if(params != null) {
            for (int i = 0; i < params.length; i++) {
               sb.append((String)params[i]).append(newLine);
            }
        }
        sb.append("Breadcrumb:").append(newLine);
        for(Object obj: breadcrumbs) {
           sb.append((String)obj).append(newLine);
        }
        Log.e("Logger.java", sb.toString());
    }

    /**
     * Builds the same text as logExceptionToLogcat and sends it as an Analytics event action with
     * category "Exception" and an empty label.
     */
    private static void sendExceptionReport(Exception e, Object... params) {
        final String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        if(e.getMessage() != null) {
            sb.append("Message:").append(newLine);
            sb.append(e.getMessage()).append(newLine);
        }
        if(e.getCause() != null) {
            sb.append("Cause:").append(newLine);
            sb.append(e.getCause()).append(newLine);
        }
        StackTraceElement[] elems = e.getStackTrace();
        if(elems != null) {
            sb.append("StackTrace:").append(newLine);
            for (StackTraceElement elem : elems) {
                sb.append(elem.toString()).append(newLine);
            }
        }
        sb.append("Data:").append(newLine);
        if(params != null) {
            for (int i = 0; i < params.length; i++) {
                sb.append((String)params[i]).append(newLine);
            }
        }
        sb.append("Breadcrumb:").append(newLine);
        for(Object obj: breadcrumbs) {
            sb.append((String)obj).append(newLine);
        }
        sendEvent("Exception", sb.toString(), "", 1);
    }

    //
    //Keeps the last MAX_BREADCRUMBS breadcrumbs and log messages.
    //Breadcrumbs are appended to exception reports.
    //
    public static void addBreadcrumb(String msg) {
        breadcrumbs.add(msg);
        // On the 17th add the head is dropped, so at most MAX_BREADCRUMBS of the newest entries
        // remain.
        if(breadcrumbs.size() > MAX_BREADCRUMBS) {
            breadcrumbs.remove();
        }
    }

    public static void addLogMessage(String msg) {
        logMessages.add(msg);
        // Same bound as the breadcrumb queue, at most MAX_BREADCRUMBS of the newest messages.
        if(logMessages.size() > MAX_BREADCRUMBS) {
            logMessages.remove();
        }
    }

    //these are here to handle google analytics auto tracking
    public static void reportActivityStart(Activity activity) {
        // Goes straight to GoogleAnalytics with the activity as context, so it works whether or
        // not init enabled Analytics.
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void reportActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }


}
