package org.cylerix.dk.redfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import siteserver.SiteServer;

/**
 * The README's start command: starts the stand-in server and the app under Robolectric from its launcher, prints the
 * texts the screen shows and saves it as screen.png (a dialog on top as dialog.png) in the build directory. Arguments (optional): user:password to
 * start signed in, and name=value extras forwarded through the launcher intent the way the app's own callers do
 * (toSub, toAuthor, toDetail, toUri, fromShare); a screen the app then opens is the one shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreen {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("appscreen.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        SiteServer server = TestSite.start();
        System.out.println("site server: " + server.url());
        String user = null;
        String password = null;
        Bundle extras = null;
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
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }

        System.out.println("== " + shown.getClass().getSimpleName());
        save(shown.getWindow().getDecorView(), "screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on top");
            save(dialog.getWindow().getDecorView(), "dialog.png");
        }
        server.stop();
    }

    /** Waits until the screen's texts have not changed for a second (at most 15 s). */
    private static void settle() throws Exception {
        final String[] last = {null};
        final long[] since = {System.currentTimeMillis()};
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            AppStart.await(() -> {
                StringBuilder texts = new StringBuilder();
                for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    collect(WindowManagerGlobal.getInstance().getRootView(name), texts);
                }
                if (!texts.toString().equals(last[0])) {
                    last[0] = texts.toString();
                    since[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - since[0] > 1000;
            });
            if (System.currentTimeMillis() - since[0] > 1000) {
                return;
            }
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof WebView) {
            // Robolectric draws no web page: its text instead
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            texts.append(page != null ? Html.fromHtml(page.data).toString().trim() : url != null ? url : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints the window's texts and saves its picture in the build directory. */
    private static void save(View window, String name) throws Exception {
        StringBuilder texts = new StringBuilder();
        collect(window, texts);
        System.out.print(texts);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(buildDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    /** The build directory this class was built into (from the Robolectric test config). */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = AppScreen.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
