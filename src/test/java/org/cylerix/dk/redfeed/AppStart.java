/*
 * Starts the app in Robolectric tests along the path Android uses: the launcher intent resolves to
 * the splash activity, which starts the next activity that handOver then brings up. A stored login
 * can be placed first so the app signs in on its own. await is the shared polling loop the tests
 * use to wait for asynchronous work, advancing the main looper's clock as it polls. The order is
 * launcher or resolved, then handOver; start runs both.
 */
package org.cylerix.dk.redfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;

import net.dean.jraw.http.oauth.Credentials;

import org.cylerix.dk.redfeed.shared.Defaults;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the app in a Robolectric test as Android does: the manifest's launcher activity (the splash) through the
 * package manager's launcher intent, which runs its own path and hands over to MainActivity.
 */
public class AppStart {

    /** Waits up to 5 s for the condition, letting the main looper and its clock run meanwhile. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of a 10 ms real sleep plus 10 ms of looper time: 5 s of each. Real
        // sleep gives background threads time, and idleFor runs posted and delayed main-thread
        // work.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is evaluated once more, so a result that turns true during the last round
        // still counts.
        return condition.call();
    }

    /**
     * Creates and shows the launcher activity (its window focused) with the given extras (or none). With a user, the
     * login is stored the way Defaults.showLoginDialog stores it, so the app signs in on its own at start. A new
     * process holds no session.
     */
    public static ActivityController<? extends Activity> launcher(String user, String password, Bundle extras) {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager supplies the manifest's launcher intent, so the test starts whatever
        // activity the manifest marks as launcher, not a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        return resolved(user, password, launch);
    }

    /** As above, for an intent that the package manager resolves through the manifest, as another app's intent is. */
    public static ActivityController<? extends Activity> resolved(String user, String password, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // The Defaults instance can outlive one start within the same process, so its user session
        // is logged out first, as a fresh process would have none.
        if (Defaults.getExistingInstance() != null) {
            Defaults.getExistingInstance().getUserClient().logout();
        }
        if (user != null) {
            // commit() writes synchronously, so the credentials are stored before the activity
            // built below can read them at start.
            app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit()
                    .putString("logindatareddit", new Gson().toJson(new Credentials(user, password))).commit();
        }
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // The resolved component is set on the intent, so the activity sees the same explicit
        // intent Android would hand it.
        intent.setClassName(target.packageName, target.name);
        try {
            Class<? extends Activity> type = Class.forName(target.name).asSubclass(Activity.class);
            // windowFocusChanged(true) completes the start as a focused, visible window, for code
            // that waits for focus.
            return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the activity the splash starts and brings it up from that intent while the splash goes away. */
    public static ActivityController<MainActivity> handOver(ActivityController<? extends Activity> splash) throws Exception {
        // peek leaves the intent queued, so the get call below can still take it.
        if (!await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null)) {
            throw new AssertionError("the splash started no activity");
        }
        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        // The splash is paused before MainActivity is created, and it is stopped and destroyed
        // only afterwards. This mirrors the order of Android's own activity switch.
        splash.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup().windowFocusChanged(true);
        splash.stop().destroy();
        return main;
    }

    /** The whole start: launcher, splash, MainActivity; user (with password) and extras may be null. */
    public static ActivityController<MainActivity> start(String user, String password, Bundle extras) throws Exception {
        // launcher() keeps the stored login and extras, so handOver receives the splash already
        // running with them.
        return handOver(launcher(user, password, extras));
    }

    public static MainActivity start() throws Exception {
        return start(null, null, null).get();
    }
}
