/*
 * Tests the app's launch and the main screen's behaviour in Robolectric. Covered are the splash
 * handover and sync account setup, how feed rows render, tap-to-expand and tap-to-open, routing of
 * forwarded intent extras, the adult content gate, feed layouts that persist across starts, back
 * handling, theme changes from settings, and the offline dialog. The helpers feed, texts and
 * showsTitle read whichever page the pager shows; most checks wrap them in await because feeds
 * load asynchronously. One test swaps the inherited server for one with custom seed data and
 * restores it in a finally block, so later tests still see the usual posts.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import siteserver.SiteServer;

/** The app's start through its launcher, and the main screen's jobs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSite {

    /** The feed list of the page shown. */
    static RecyclerView feed(MainActivity main) {
        // The pager can keep several MainFragment instances alive; only the one whose position
        // equals the current pager item and that has a view is the visible feed.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment && fragment.getView() != null
                    && ((MainFragment) fragment).getPosition() == main.getPager().getCurrentItem()) {
                return fragment.getView().findViewById(R.id.fragment_main_lst_feed);
            }
        }
        // Null means no page is laid out yet; callers treat that as not ready and poll again.
        return null;
    }

    /** The texts of one view id in the feed rows shown, in order. */
    static List<String> texts(MainActivity main, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = feed(main);
        // The null check in the loop condition turns a missing page into an empty list rather than
        // an exception.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Rows without the given view id, such as other row types, are skipped, so the list
            // holds only rows that have that field.
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** Draws the window once, as the screen would: drawer slides move on only while drawn. */
    static void frame(Activity activity) {
        // Drawing the decor view once into an offscreen bitmap of its own size stands for one
        // screen frame, the only time a drawer slide advances.
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static boolean showsTitle(MainActivity main, String title) {
        for (String shown : texts(main, R.id.activity_main_row_type_reddit_tv_title)) {
            // A prefix match, so a shown title that has extra text after the expected one still
            // counts.
            if (shown.startsWith(title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchShowsTheSplashThenTheFrontPageFeed() throws Exception {
        // The launcher entry must open SplashActivity first; the main screen only appears after
        // handOver.
        ActivityController<? extends Activity> splash = AppStart.launcher(null, null, null);
        assertEquals(SplashActivity.class, splash.get().getClass());
        final TextView intro = splash.get().findViewById(R.id.loading_frame_anim_text);
        // The intro text is filled asynchronously, so the test waits for it and then checks it is
        // one of the entries in the splash string array.
        assertTrue(await(() -> intro.getText().length() > 0));
        assertTrue(Arrays.asList(splash.get().getResources().getStringArray(R.array.splash_intro_text_array)).contains(intro.getText().toString()));
        ImageView animation = splash.get().findViewById(R.id.loading_frame_anim_image);
        // The splash image must be an AnimationDrawable that is already running, not just
        // assigned.
        assertTrue(((AnimationDrawable) animation.getDrawable()).isRunning());

        // Launching registers exactly one account of the app's type. It is marked syncable (1)
        // with automatic sync on and exactly one periodic sync for the provider authority.
        Account account = new Account("RedFeed", "org.cylerix.dk.redfeed.free.account");
        assertEquals(Arrays.asList(account), Arrays.asList(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(account.type)));
        assertEquals(1, ContentResolver.getIsSyncable(account, "org.cylerix.dk.redfeed.free.provider"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "org.cylerix.dk.redfeed.free.provider"));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, "org.cylerix.dk.redfeed.free.provider").size());

        // Handing over from the splash must finish it, so back from the main screen does not
        // return to the splash.
        final MainActivity main = AppStart.handOver(splash).get();
        assertTrue(splash.get().isFinishing());
        // The feed loads asynchronously; the first post's title appearing signals that rows can be
        // read.
        assertTrue(await(() -> showsTitle(main, "Sunrise over the harbour this morning")));
        // The tab strip's first child is the container of tab views, read in order to get the six
        // sort labels.
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) main.findViewById(R.id.activity_main_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Hot", "New", "Rising", "Controversial", "Top", "Gilded"), titles);

        // Child 1 is the second row. The score shows as a plain number, and the detail line joins
        // age, author and subreddit. The comment count uses the singular form for one comment.
        View row = feed(main).getChildAt(1);
        assertTrue(((TextView) row.findViewById(R.id.activity_main_row_type_reddit_tv_title)).getText().toString().startsWith("Live: regional election results"));
        assertEquals("210", ((TextView) row.findViewById(R.id.activity_main_row_type_reddit_tv_score)).getText().toString());
        assertEquals("3 hr. ago bob /r/news", ((TextView) row.findViewById(R.id.activity_main_row_type_reddit_tv_detail)).getText().toString());
        assertEquals("1 comment", ((TextView) row.findViewById(R.id.activity_main_row_type_reddit_but_comment_count)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.activity_main_row_type_reddit_iv_image)).getDrawable());
        final Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
        // The toolbar logo arrives after the title, so only it needs a wait.
        assertTrue(await(() -> toolbar.getLogo() != null));
    }

    @Test
    public void aSecondTapOnARowOpensItsPost() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(await(() -> showsTitle(main, "Sunrise over the harbour")));
        View row = feed(main).getChildAt(0);
        // The first tap only expands the row's button bar and starts nothing; the second tap opens
        // the post.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.activity_main_row_type_reddit_ll_buttons).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
        row.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the permalink of the submission bound to the tapped row.
        assertEquals(((SubmissionViewHolder) feed(main).getChildViewHolder(row)).submission.getPermalink(), detail.getStringExtra("content_detail_permalink_extra"));
    }

    @Test
    public void firstStartOnASiteWithoutTheUpdatesPostShowsTheFrontPageAndNoDialog() throws Exception {
        // The seed has one default subreddit with one post and no updates post, which is the case
        // under test.
        File seed = File.createTempFile("seed", ".json");
        seed.deleteOnExit();
        Files.write(seed.toPath(), "{\"subreddits\": [{\"name\": \"pics\", \"default\": true}], \"posts\": [{\"sr\": \"pics\", \"author\": \"carol\", \"title\": \"A lone post\"}]}".getBytes("UTF-8"));
        // The port is read before stopping so the new server can reuse it and the app's configured
        // address stays valid; stopping first frees the port.
        int port = URI.create(server.url()).getPort();
        server.stop();
        server = SiteServer.start(port, seed.getPath());
        try {
            final MainActivity main = AppStart.start();
            assertTrue(await(() -> showsTitle(main, "A lone post")));
            // await returns false on timeout, so this waits out the full period to confirm that no
            // dialog ever appears.
            assertFalse(await(() -> ShadowDialog.getLatestDialog() != null));
        } finally {
            // Restores the default server so later tests in the class see the standard data again.
            server.stop();
            server = TestSite.start();
        }
    }

    private static Bundle extras(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        return extras;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the app with the extras, checks the screen it opens, and that a new instance opens it no more. */
    private static Intent opened(Bundle extras) throws Exception {
        // The first started activity is what the extras opened; it may be null when they open
        // nothing.
        ActivityController<MainActivity> main = AppStart.start(null, null, extras);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Recreating builds a new instance from the same launch; asserting that it starts nothing
        // shows the extras are acted on only once.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        return opened;
    }

    @Test
    public void forwardedExtrasOpenWhatTheyName() throws Exception {
        // A subreddit extra is handled inside the main screen itself: the feed switches and all
        // three rows name that subreddit.
        final MainActivity sub = AppStart.start(null, null, extras("toSub", "/r/askscience")).get();
        assertTrue(await(() -> texts(sub, R.id.activity_main_row_type_reddit_tv_detail).size() == 3));
        for (String detail : texts(sub, R.id.activity_main_row_type_reddit_tv_detail)) {
            assertTrue(detail.endsWith("/r/askscience"));
        }

        // An author extra opens the profile screen, passing the name under the key authorextra.
        Intent profile = opened(extras("toAuthor", "alice"));
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("authorextra"));

        // The value is split at the escaped separator: the part before becomes the permalink extra
        // and the part after becomes the thumb extra.
        Intent detail = opened(extras("toDetail", "/r/redfeed/comments/3r8de3/updates/\u00a8\u00a8thumb"));
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("/r/redfeed/comments/3r8de3/updates/", detail.getStringExtra("content_detail_permalink_extra"));
        assertEquals("thumb", detail.getStringExtra("content_detail_thumb_extra"));

        // A site link is reduced to a permalink without the subreddit prefix or query, and the
        // full name is t3_ plus the post id. A link to another site opens nothing.
        Intent link = opened(extras("toUri", "https://www.reddit.com/r/redfeed/comments/3r8de3/updates/?ref=share"));
        assertEquals(ContentDetailActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("/comments/3r8de3/updates/", link.getStringExtra("content_detail_permalink_extra"));
        assertEquals("t3_3r8de3", link.getStringExtra("content_detail_full_name"));
        assertNull(opened(extras("toUri", "https://xkcd.com/")));

        // A shared URL, with a signed-in user, opens the add-post form with the URL field already
        // filled.
        final MainActivity shared = AppStart.start("alice", "alice-pass", extras("fromShare", "https://example.org/a-story")).get();
        assertTrue(await(() -> shared.findViewById(R.id.fragment_add_post_et_url) != null));
        assertEquals("https://example.org/a-story", ((TextView) shared.findViewById(R.id.fragment_add_post_et_url)).getText().toString());
    }

    @Test
    public void adultSubredditStaysBehindTheGateUntilConfirmed() throws Exception {
        final MainActivity main = AppStart.start();
        final View gate = main.findViewById(R.id.activity_main_fragment_ll_adult_content);
        final Toolbar toolbar = main.findViewById(R.id.toolbar);
        EditText name = main.findViewById(R.id.fragment_drawer_et_search);
        // A name typed into the drawer search field and sent with the GO action requests that
        // subreddit, which here is behind the adult gate.
        name.setText("nightowls");
        name.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(await(() -> gate.getVisibility() == View.VISIBLE));
        main.findViewById(R.id.activity_main_content_but_adult_cancel).performClick();
        // Cancelling hides the gate at once and returns to the front page feed.
        assertEquals(View.GONE, gate.getVisibility());
        assertTrue(await(() -> showsTitle(main, "Sunrise over the harbour")));

        name.setText("nightowls");
        name.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(await(() -> gate.getVisibility() == View.VISIBLE));
        main.findViewById(R.id.activity_main_content_but_adult_ok).performClick();
        assertEquals(View.GONE, gate.getVisibility());
        // Confirming loads the subreddit, setting its title in the toolbar and showing its posts.
        assertTrue(await(() -> "Night owls".equals(String.valueOf(toolbar.getTitle())) && showsTitle(main, "Empty streets at three in the morning")));
        // The confirmation is stored in the content preferences, so the gate is not shown for it
        // again.
        assertTrue(Defaults.getExistingInstance().getContentPrefs().getBoolean("confirmed_over_18", false));
    }

    @Test
    public void eachFeedLayoutFromTheMenuShowsThePostsAndIsKept() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(await(() -> showsTitle(main, "Sunrise over the harbour")));
        // Maps each layout index in the chooser to the view id that holds a row title in that
        // layout; indexes 1 and 3 share the card subject id.
        final int[] titles = {R.id.activity_main_row_type_reddit_tv_title, R.id.activity_main_row_type_card_tv_feedsubject,
                R.id.fragment_main_row_type_grid_cell_tv_title_left, R.id.activity_main_row_type_card_tv_feedsubject};
        // The loop runs from 3 down to 0 so it ends on layout 0, which the assert after it expects
        // to use a LinearLayoutManager.
        for (int layout = 3; layout >= 0; layout--) {
            shadowOf(main).clickMenuItem(R.id.menu_main_action_choose_pane);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, layout, layout);
            final int title = titles[layout];
            assertTrue(await(() -> texts(main, title).size() > 1 && texts(main, title).get(0).startsWith("Sunrise over the harbour")));
        }
        assertTrue(feed(main).getLayoutManager() instanceof LinearLayoutManager);

        // Layout 3 is chosen again and a fresh start must use it: a staggered grid with card rows
        // shows the choice was kept.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_choose_pane);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        final MainActivity again = AppStart.start();
        assertTrue(await(() -> feed(again) != null && feed(again).getLayoutManager() instanceof StaggeredGridLayoutManager
                && texts(again, R.id.activity_main_row_type_card_tv_feedsubject).size() > 1));
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExiting() throws Exception {
        final MainActivity main = AppStart.start();
        final DrawerLayout drawer = main.getDrawerLayout();
        // The drawer opens without animation, but back closes it with animation; each poll draws a
        // frame so the slide can finish.
        drawer.openDrawer(Gravity.LEFT, false);
        main.onBackPressed();
        assertTrue(await(() -> {
            frame(main);
            return !drawer.isDrawerOpen(Gravity.LEFT);
        }));
        assertFalse(main.isFinishing());

        // With the drawer already closed, back asks for confirmation instead of finishing.
        main.onBackPressed();
        final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.are_you_sure_you_want_to_exit), message(exit));
        // The negative button dismisses the dialog and leaves the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(await(() -> !exit.isShowing()));
        assertFalse(main.isFinishing());

        // Turning off the exit confirmation preference makes back finish at once with no dialog.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("today_widget_settings_general_exit_confirmation", false).apply();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsFromTheMenuChangeTheThemeOfTheNextScreen() throws Exception {
        MainActivity main = AppStart.start();
        // Mode 0 is the default theme before any setting changes.
        assertEquals(0, main.getThemeMode());
        shadowOf(main).clickMenuItem(R.id.menu_main_action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_settings_container);
        ((ListPreference) screen.findPreference("today_widget_settings_general_theme")).setValue("1");
        settings.finish();

        shadowOf(main).clickMenuItem(R.id.menu_main_action_history);
        HistoryActivity next = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The next screen reads the stored mode at creation, giving mode 1 and a background color
        // equal to the dark theme color.
        assertEquals(1, next.getThemeMode());
        assertEquals(next.getResources().getColor(R.color.theme_dark_background), Defaults.getThemeColor(next, R.attr.themeColorBackground));
    }

    @Test
    public void offlineStartShowsTheNoConnectionDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app see no connection at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppStart.launcher(null, null, null);
        // No wait is used: the dialog must already be showing when the launcher returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection_available), message(dialog));
    }
}

