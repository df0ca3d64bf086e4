/*
 * Checks that settings changed on the settings screen take effect once the app starts again. Each
 * test opens SettingsActivity from the main menu, changes preferences through tap, and starts a
 * fresh MainActivity with AppStart.start so the new values are read at startup. tap finds a
 * preference row by key in the PreferenceFragment's list and clicks it; for a list preference it
 * picks an entry and closes the dialog, then idles the main looper so posted work runs. The tall
 * screen set in @Config lets more rows be laid out at once for the settings list and the feed.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.HistoryActivityTest.next;
import static org.cylerix.dk.redfeed.HistoryActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;

import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings changed on the settings screen take effect where the app reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsActivityTest extends TestSite {

    private static SettingsActivity open(MainActivity main) throws Exception {
        // The settings entry is chosen from the main activity's menu; next then yields the started
        // screen as a SettingsActivity.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_settings);
        return next(main, SettingsActivity.class);
    }

    private static PreferenceFragment screen(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_settings_container);
    }

    /** Taps the setting's row; a list setting then gets the entry at the index picked. */
    private static void tap(SettingsActivity settings, String key, int pick) throws Exception {
        // Every row with the key is clicked, since the loop does not stop at the first match; a
        // pick below zero skips the dialog step, as for switches and text settings.
        ListView list = screen(settings).getView().findViewById(android.R.id.list);
        // The preference list gets its adapter after the fragment binds, so it is awaited before
        // counting rows.
        assertTrue(await(() -> list.getAdapter() != null));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        if (pick >= 0) {
            android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(choice).clickOnItem(pick);
            // The list setting posts its dismiss to the dialog's window, which does not run it here.
            choice.dismiss();
        }
        // Runs what the click posted to the main thread, so the new value is handled before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int thumbnail(SubmissionViewHolder row) {
        // Returns 0 when the row has no image. Otherwise it returns the resource id the drawable
        // was built from, so tests can compare it with R.drawable values.
        return row.thumbnailView.getDrawable() == null ? 0 : shadowOf(row.thumbnailView.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void themeHomeSubredditExitConfirmationScreenOnAndExternalBrowser() throws Exception {
        MainActivity main = AppStart.start();
        // Exit confirmation is on at first, so back shows the dialog; the negative button keeps
        // the app open.
        main.onBackPressed();
        android.support.v7.app.AlertDialog exit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.are_you_sure_you_want_to_exit), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SettingsActivity settings = open(main);
        // Every setting is registered under the shared key prefix, so a renamed key fails here
        // with its name.
        for (String key : new String[]{"general_theme", "general_home_subreddit", "general_use_wakelock", "general_exit_confirmation",
                "general_use_external_browser", "content_fetch_nsfw", "content_download_thumbnails", "content_small_thumb_mode",
                "content_small_thumb_mode_widget", "content_low_cpu_mode", "content_colored_comment_lines",
                "content_open_comment_urls_on_external_browser", "content_slideshow_start_from_visible",
                "content_slideshow_only_visual_media", "prefer_gif_over_gifv"})
            assertNotNull(key, screen(settings).findPreference("today_widget_settings_" + key));
        // Theme entry 1 is picked; the background checks after the restart show it as the dark
        // theme.
        tap(settings, "today_widget_settings_general_theme", 1);
        tap(settings, "today_widget_settings_general_home_subreddit", -1);
        ((EditTextPreference) screen(settings).findPreference("today_widget_settings_general_home_subreddit")).getEditText().setText("news");
        // The edit dialog for the home subreddit was opened by the tap above; its OK button stores
        // "news", and the idle after it applies the change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // These three rows flip switches: no exit confirmation, keep-awake, and links in an
        // external browser.
        tap(settings, "today_widget_settings_general_exit_confirmation", -1);
        tap(settings, "today_widget_settings_general_use_wakelock", -1);
        tap(settings, "today_widget_settings_general_use_external_browser", -1);

        // A second start reads the changed settings.
        main = AppStart.start();
        // The two themes must give different backgrounds for the equality check below to show
        // which one is in use.
        int dark = Defaults.getThemeColor(new ContextThemeWrapper(main, R.style.AppThemeDark), R.attr.themeColorBackground);
        assertNotEquals(Defaults.getThemeColor(new ContextThemeWrapper(main, R.style.AppThemeLight), R.attr.themeColorBackground), dark);
        assertEquals(dark, Defaults.getThemeColor(main, R.attr.themeColorBackground));
        // The keep-screen-on window flag is how the wakelock setting shows up.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        SubmissionViewHolder link = null;
        // Every row belonging to "news" shows the home subreddit was used. The last example.org
        // row is kept as the link to open.
        for (SubmissionViewHolder row : rows(main)) {
            assertEquals("news", row.submission.getSubredditName());
            if (row.submission.getDomain().equals("example.org")) link = row;
        }
        // With the external browser on, tapping the thumbnail starts a plain ACTION_VIEW for the
        // post's URL.
        link.thumbnailView.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link.submission.getUrl(), browser.getDataString());
        // Exit confirmation is now off, so a single back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void thumbnailsAndNsfwPictures() throws Exception {
        // A separate JRAW client signs in on its own to change data on the server before the app
        // starts.
        RedditClient alice = new RedditClient(UserAgent.of("test"));
        alice.login(new Credentials("alice", "alice-pass"));
        JsonNode posts = alice.execute(alice.request().path("/user/alice/submitted").build()).getJson().get("data").get("children");
        String workshop = null;
        // Keeps the last of the account's posts whose URL ends in .jpg as the one to mark NSFW.
        for (JsonNode post : posts)
            if (post.get("data").path("url").asText().endsWith(".jpg")) workshop = post.get("data").get("name").asText();
        alice.execute(alice.request().path("/api/marknsfw").post(JrawUtils.mapOf("id", workshop)).build());

        MainActivity main = AppStart.start();
        // Before any change, only NSFW rows show the NSFW image, and no row shows the "no image"
        // placeholder.
        for (SubmissionViewHolder row : rows(main))
            if (row.submission.getThumbnail() != null || row.submission.isNsfw()) {
                assertEquals(row.submission.getFullName(), row.submission.isNsfw(), thumbnail(row) == R.drawable.nsfw);
                assertNotEquals(R.drawable.ic_no_image, thumbnail(row));
            }
        SettingsActivity settings = open(main);
        // Fetching NSFW content is switched on.
        tap(settings, "today_widget_settings_content_fetch_nsfw", -1);

        main = AppStart.start();
        boolean nsfw = false;
        for (SubmissionViewHolder row : rows(main)) {
            // Tracks that at least one NSFW row was seen, so the check below cannot pass with no
            // NSFW rows at all.
            nsfw |= row.submission.isNsfw();
            if (row.submission.isNsfw()) assertNotEquals(R.drawable.nsfw, thumbnail(row));
        }
        assertTrue(nsfw);
        settings = open(main);
        // Entry 2 of the thumbnail download setting turns them off.
        tap(settings, "today_widget_settings_content_download_thumbnails", 2);

        main = AppStart.start();
        // After that, every row that would have an image shows the "no image" placeholder.
        for (SubmissionViewHolder row : rows(main))
            if (row.submission.getThumbnail() != null || row.submission.isNsfw())
                assertEquals(R.drawable.ic_no_image, thumbnail(row));
        // Makes sure the feed had rows, so the loop above was not vacuous.
        assertFalse(rows(main).isEmpty());
    }
}
