/*
 * Runs the app under Robolectric from a plain main method, prints the texts on its screen and any
 * dialog it owns, and saves a PNG of that screen. main passes its arguments through a system
 * property, because JUnitCore starts show() itself and takes no arguments. show starts the test
 * site, starts the app through AppStart, waits with settle() until the screen stops changing and
 * follows one started activity if there is one. It then walks the view tree with collect.
 */
package org.cylerix.dk.redfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import siteserver.SiteServer;

/**
 * The README's start command: starts the stand-in server and the app under Robolectric from its launcher, prints the
 * texts the screen shows (and a dialog on top) and saves the screen as screen.png in the build directory. Optional
 * arguments: user:password to start signed in, and name=value extras forwarded through the launcher intent the way
 * the app's own callers do (toSub, toAuthor, toDetail, toUri, fromShare); a screen the app then opens is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreen {

    public static void main(String[] args) throws Exception {
        // The property is set before JUnitCore starts, so the Robolectric runner sees it when it
        // loads the Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Newline-joined arguments are split again in show(); an argument that itself holds a
        // newline would therefore become two.
        System.setProperty("appscreen.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // A nonzero exit code tells the calling shell that the test failed; failure traces are
        // printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        SiteServer server = TestSite.start();
        System.out.println("site server: " + server.url());
        String user = null;
        String password = null;
        Bundle extras = null;
        // With no arguments the property is the empty string, which splits to a single empty
        // string that matches neither branch. An argument is an extra when its first '=' comes
        // after at least one character, so "toSub=pics" gives extra toSub="pics", while "=x" is
        // ignored. Any other argument with a colon splits at its first colon: "alice:a:b" gives
        // user "alice" and password "a:b". An argument like "a=b:c" counts as an extra, because
        // '=' is tested first.
        for (String arg : System.getProperty("appscreen.args", "").split("\n")) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                extras = extras == null ? new Bundle() : extras;
                extras.putString(arg.substring(0, eq), arg.substring(eq + 1));
            } else if (arg.contains(":")) {
                user = arg.substring(0, arg.indexOf(':'));
                password = arg.substring(arg.indexOf(':') + 1);
            }
        }
        Activity shown = AppStart.start(user, password, extras).get();
        settle();
        // getNextStartedActivity consumes the intent. Only one further hop is followed, so a chain
        // of started screens stops at the second.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            // The class comes from the intent's component, so the intent must name an explicit
            // class.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }

        View window = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName());
        printTexts(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog's context may wrap its activity, so it is unwrapped until an Activity or a
        // non-wrapper is reached. A dialog owned by an earlier screen is then left out.
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // With no dialog, owner is null and differs from shown, so dialog.isShowing() is never
        // reached on a null dialog.
        if (owner == shown && dialog.isShowing()) {
            System.out.println("== dialog on top");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The decor view's laid-out size sets the bitmap size; a window that was never laid out
        // would have zero width or height here.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(buildDir(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
        server.stop();
    }

    /** Waits until the texts on screen have not changed for a second (at most 15 s). */
    private static void settle() throws Exception {
        // One-element arrays let the lambda update the last text and change time between polls.
        final String[] last = {""};
        final long[] changed = {System.currentTimeMillis()};
        Callable<Boolean> still = () -> {
            StringBuilder texts = new StringBuilder();
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                collect(WindowManagerGlobal.getInstance().getRootView(name), texts);
            }
            if (!texts.toString().equals(last[0])) {
                last[0] = texts.toString();
                changed[0] = System.currentTimeMillis();
            }
            // True once the joined texts of all root windows have been unchanged for more than
            // 1000 ms.
            return System.currentTimeMillis() - changed[0] > 1000;
        };
        // Each AppStart.await waits up to 5 s, so three tries give the 15 s limit. The loop body
        // is empty, because the condition does the work.
        for (int i = 0; i < 3 && !AppStart.await(still); i++) {
        }
    }

    /** The texts of the views shown on screen; a web view (Robolectric draws no page) gives its page's text. */
    private static void collect(View view, StringBuilder texts) {
        // This runs before the visibility check below, but it still needs the web view shown.
        // Loaded HTML is stripped to its text; without it, the last loaded URL is used, and
        // failing both, an empty line.
        if (view instanceof WebView && view.isShown()) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            texts.append(page != null ? Html.fromHtml(page.data).toString().trim() : url != null ? url : "").append('\n');
        }
        // getGlobalVisibleRect is false for a view clipped fully off screen, so neither it nor its
        // children are collected.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void printTexts(View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.print(texts);
    }

    /** The build directory this class was built into (from the Robolectric test config). */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        // Robolectric's Android Gradle test config lists the resource APK's path, and screen.png
        // goes in that file's directory.
        try (InputStream in = AppScreen.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
