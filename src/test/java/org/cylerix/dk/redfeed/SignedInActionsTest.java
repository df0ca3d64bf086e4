/*
 * Exercises signed-in actions from the app's start. Each test starts the app signed in, or not,
 * through AppStart and waits for the feed to lay out. It then taps rows, menus, dialogs and
 * snackbars, and confirms every change on the server through the app's own user client from
 * Defaults. Fetches and UI updates arrive in the background, so the helpers find views and results
 * by polling with AppStart.await. Signing in or out starts a new MainActivity: restarted builds it
 * from the queued Intent, and the test must use the returned instance from then on.
 * mainThreadRequests temporarily replaces the process-wide default ProxySelector to see which
 * thread opens connections.
 */
package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Signed-in actions, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignedInActionsTest extends TestSite {

    private static MainActivity start(String user, String password) throws Exception {
        // Waits for more than two laid-out feed rows, so row lookups right after start see
        // content.
        MainActivity main = AppStart.start(user, password, null).get();
        assertTrue(AppStart.await(() -> feed(main) != null && feed(main).getChildCount() > 2));
        return main;
    }

    private static RecyclerView feed(MainActivity main) {
        // Like the shown-page lookup, but it also requires the fragment's view. It returns that
        // page's feed list, or null before the page is built.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment && f.getView() != null && ((MainFragment) f).getPosition() == main.getPager().getCurrentItem())
                return f.getView().findViewById(R.id.fragment_main_lst_feed);
        return null;
    }

    /** The feed row (list or card) whose title starts with the text. */
    private static View row(MainActivity main, String title) throws Exception {
        // The array lets the lambda hand the match out. Only laid-out children are searched, and
        // list rows and card rows use different title ids.
        View[] found = new View[1];
        AppStart.await(() -> {
            RecyclerView list = feed(main);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_title);
                if (t == null) t = list.getChildAt(i).findViewById(R.id.activity_main_row_type_card_tv_feedsubject);
                // The assignment inside the comparison stores the row and yields true in one step,
                // which ends the wait.
                if (t != null && t.getText().toString().startsWith(title)) return (found[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        assertNotNull(title, found[0]);
        return found[0];
    }

    /** The views below root with the id (an Integer) or of the class. */
    private static List<View> views(View root, Object idOrClass) {
        // The id is passed boxed, so equals against the boxed getId() compares values. Classes
        // match exactly, not by subclass; views(root, SeekBar.class) finds only views whose class
        // is SeekBar itself.
        List<View> out = new ArrayList<>();
        if (idOrClass.equals(root.getId()) || idOrClass.equals(root.getClass())) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), idOrClass));
        return out;
    }

    /** Waits for a snackbar with the text and gives its bar. */
    private static View snackbar(Activity activity, String text) throws Exception {
        // The text view's parent is returned because the action button used for undo lives in the
        // same bar.
        View[] found = new View[1];
        AppStart.await(() -> {
            for (View v : views(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text))
                if (((TextView) v).getText().toString().equals(text)) return (found[0] = (View) v.getParent()) != null;
            return false;
        });
        assertNotNull("snackbar " + text, found[0]);
        return found[0];
    }

    private static JsonNode get(String path) {
        // Queries go through the client the app itself holds, so they carry the signed-in
        // account's identity.
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        return client.execute(client.request().path(path).build()).getJson();
    }

    private static JsonNode post(String id) {
        // The comments endpoint returns two listings; the first holds the post itself as its only
        // child.
        return get("/comments/" + id).get(0).get("data").get("children").get(0).get("data");
    }

    private static CharSequence menuTitle(MainActivity main, int id) {
        return main.toolbar.getMenu().findItem(id).getTitle();
    }

    /** Runs the action, with its waits, and gives the paths of the requests that the main thread sent meanwhile. */
    static List<String> mainThreadRequests(Callable<Boolean> action) throws Exception {
        // Records the path of every URI the default selector is asked about on the calling thread.
        // The list is copy-on-write because worker threads call select at the same time.
        List<String> paths = new CopyOnWriteArrayList<>();
        ProxySelector plain = ProxySelector.getDefault();
        Thread main = Thread.currentThread();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only calls from the test's own thread are recorded; requests made by background
                // threads are passed on without a trace.
                if (Thread.currentThread() == main) paths.add(uri.getPath());
                return plain.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                plain.connectFailed(uri, address, e);
            }
        });
        try {
            assertTrue(action.call());
        } finally {
            // The original selector is restored even when the action fails, so later tests see the
            // process default again.
            ProxySelector.setDefault(plain);
        }
        return paths;
    }

    private static MainActivity restarted(Activity from) throws Exception {
        // Signing in or out starts a new main activity instead of refreshing this one. The test
        // checks the Intent names MainActivity, then builds it and waits for its feed.
        assertTrue(AppStart.await(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(AppStart.await(() -> feed(main) != null && feed(main).getChildCount() > 2));
        return main;
    }

    @Test
    public void signsInAndOutFromTheMenuAndVotingAsksForIt() throws Exception {
        MainActivity main = start(null, null);
        // Voting while signed out is refused in the app with a snackbar asking to sign in.
        row(main, "City council").findViewById(R.id.activity_main_row_type_reddit_but_upvote).performClick();
        snackbar(main, main.getString(R.string.you_have_to_be_logged_in_to_complete_this_request));
        assertEquals(main.getString(R.string.menu_main_login), menuTitle(main, R.id.menu_main_action_login));

        shadowOf(main).clickMenuItem(R.id.menu_main_action_login);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The sign-in dialog's custom view holds the user field first and the password field
        // second, by child order.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("bob");
        ((EditText) fields.getChildAt(1)).setText("bob-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main = restarted(main);
        assertEquals(main.getString(R.string.menu_main_logout), menuTitle(main, R.id.menu_main_action_login));
        // The moderator menu stays hidden for an account that moderates nothing here.
        assertFalse(main.toolbar.getMenu().findItem(R.id.menu_main_action_mod_options).isVisible());

        // Both menu entries start screens carrying the signed-in name, under different extra keys.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_account);
        assertEquals("bob", shadowOf(main).getNextStartedActivity().getStringExtra("authorextra"));
        shadowOf(main).clickMenuItem(R.id.menu_main_action_private_messages);
        assertEquals("bob", shadowOf(main).getNextStartedActivity().getStringExtra("bundleAuthorExtra"));

        MainActivity signedIn = main;
        // The sign-out reaches the site off the main thread.
        assertFalse(mainThreadRequests(() -> {
            // The sign-out is done once the client no longer has an authenticated user.
            shadowOf(signedIn).clickMenuItem(R.id.menu_main_action_login);
            return AppStart.await(() -> Defaults.getExistingInstance().getUserClient().getAuthenticatedUser() == null);
        }).contains("/logout"));
        main = restarted(main);
        assertFalse(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT));
        assertEquals(main.getString(R.string.menu_main_login), menuTitle(main, R.id.menu_main_action_login));
    }

    @Test
    public void votesOnAFeedRowAndAFeedComment() throws Exception {
        MainActivity main = start("alice", "alice-pass");
        View row = row(main, "Sunrise over the harbour");
        ImageButton up = row.findViewById(R.id.activity_main_row_type_reddit_but_upvote);
        ImageButton down = row.findViewById(R.id.activity_main_row_type_reddit_but_downvote);
        TextView score = row.findViewById(R.id.activity_main_row_type_reddit_tv_score);
        // The post's id comes from the server listing, and its score is read before voting so each
        // step can compare relative to it.
        String id = idOf("/r/pics/new", "Sunrise over the harbour");
        int before = post(id).get("score").asInt();

        up.performClick();
        // Waits for the button to be enabled again and for the score colour to match the vote,
        // then checks the icon and the server's score.
        assertTrue(AppStart.await(() -> up.isEnabled() && score.getCurrentTextColor() == main.getResources().getColor(R.color.colorUpvote)));
        assertEquals(R.drawable.ic_upvote_enabled, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(before + 1, post(id).get("score").asInt());

        down.performClick();
        assertTrue(AppStart.await(() -> down.isEnabled() && score.getCurrentTextColor() == main.getResources().getColor(R.color.colorDownvote)));
        // Voting down replaces the upvote, so the up icon goes back to its plain state and the
        // score is one below where it started.
        assertEquals(R.drawable.ic_upvote_disabled, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(before - 1, post(id).get("score").asInt());

        // A second down vote removes the vote, and the server's "likes" becomes null.
        down.performClick();
        assertTrue(AppStart.await(() -> down.isEnabled() && score.getCurrentTextColor() == main.getResources().getColor(R.color.colorVoteless)));
        assertEquals(before, post(id).get("score").asInt());
        assertTrue(post(id).get("likes").isNull());

        // The gilded tab lists comments too; their rows vote on the comment.
        main.getPager().setCurrentItem(MainActivity.SUBREDDIT.GILDED.getValue());
        View[] comment = new View[1];
        // The assignment inside the condition keeps the first comment upvote button found, once
        // the gilded page has one laid out.
        assertTrue(AppStart.await(() -> feed(main) != null && !views(feed(main), R.id.activity_content_detail_comment_but_upvote).isEmpty()
                && (comment[0] = views(feed(main), R.id.activity_content_detail_comment_but_upvote).get(0)) != null));
        comment[0].performClick();
        assertTrue(AppStart.await(() -> {
            // The first comment (kind t1) in the gilded listing must now carry an upvote from this
            // account.
            for (JsonNode gilded : get("/r/pics/gilded").get("data").get("children"))
                if (gilded.get("kind").asText().equals("t1")) return gilded.get("data").get("likes").asBoolean();
            return false;
        }));
    }

    /** Taps the row's "more" button and the entry with the text. */
    private static void more(View row, String entry) {
        // The row's "more" button opens a list dialog. Entries are matched by their exact text,
        // and a missing entry fails with its name.
        row.findViewById(R.id.activity_main_row_type_reddit_but_more).performClick();
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(entry)) {
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    /** Answers the latest confirm dialog with OK. */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String idOf(String listing, String title) {
        // Returns the id of the first listed post whose title starts with the given text.
        for (JsonNode child : get(listing).get("data").get("children"))
            if (child.get("data").get("title").asText().startsWith(title)) return child.get("data").get("id").asText();
        throw new AssertionError("not listed: " + title);
    }

    @Test
    public void savesAndHidesARowWithUndo() throws Exception {
        MainActivity main = start("bob", "bob-pass");
        View row = row(main, "City council");
        Button save = row.findViewById(R.id.activity_main_row_type_reddit_but_save);
        save.performClick();
        // The snackbar's action undoes the save; the bar is kept to press it.
        View bar = snackbar(main, main.getString(R.string.saved));
        assertTrue(AppStart.await(() -> save.getText().toString().equals(main.getString(R.string.unsave))));
        // One saved item on the server assumes the account started with none.
        assertEquals(1, get("/user/bob/saved").get("data").get("children").size());
        bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        snackbar(main, main.getString(R.string.unsaved));
        assertTrue(AppStart.await(() -> save.getText().toString().equals(main.getString(R.string.save))));
        assertEquals(0, get("/user/bob/saved").get("data").get("children").size());

        Button hide = row.findViewById(R.id.activity_main_row_type_reddit_but_hide);
        hide.performClick();
        bar = snackbar(main, main.getString(R.string.hid));
        assertTrue(AppStart.await(() -> hide.getText().toString().equals(main.getString(R.string.unhide))));
        assertEquals(1, get("/user/bob/hidden").get("data").get("children").size());
        bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        snackbar(main, main.getString(R.string.unhid));
        assertTrue(AppStart.await(() -> hide.getText().toString().equals(main.getString(R.string.hide))));
        assertEquals(0, get("/user/bob/hidden").get("data").get("children").size());

        // A card saves through its own button, tinted while saved.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_choose_pane);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Pane entry 1 switches the feed to cards; the wait ends once no list-row titles remain.
        assertTrue(AppStart.await(() -> views(feed(main), R.id.activity_main_row_type_reddit_tv_title).isEmpty()));
        ImageButton card = row(main, "City council").findViewById(R.id.activity_main_row_type_card_but_save);
        card.performClick();
        // The tint expected while saved is the theme's primary text colour applied as SRC_ATOP,
        // and the card's filter must equal it.
        PorterDuffColorFilter saved = new PorterDuffColorFilter(Defaults.getThemeColor(main, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        assertTrue(AppStart.await(() -> saved.equals(card.getColorFilter())));
        assertEquals(1, get("/user/bob/saved").get("data").get("children").size());
    }

    private static View drawerRow(ListView drawer, String url) {
        // Only laid-out drawer rows are searched, and the subreddit URL must match exactly.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView t = drawer.getChildAt(i).findViewById(R.id.cell_drawer_tv_subreddit_url);
            if (t != null && t.getText().toString().equals(url)) return drawer.getChildAt(i);
        }
        return null;
    }

    @Test
    public void subscribesFromTheLeftRowAndTheRightButton() throws Exception {
        MainActivity main = start("bob", "bob-pass");
        ListView drawer = main.findViewById(R.id.fragment_drawer_lst_subreddit);
        assertTrue(AppStart.await(() -> drawerRow(drawer, "/r/askscience/") != null));
        View askscience = drawerRow(drawer, "/r/askscience/");
        // Tapping the drawer row opens the subreddit, whose details then fill the right drawer.
        drawer.performItemClick(askscience, drawer.getPositionForView(askscience), 0);
        ImageButton subscribe = main.findViewById(R.id.fragment_main_drawer_right_ib_subscribe);
        TextView url = main.findViewById(R.id.fragment_main_drawer_right_tv_url);
        // The subscribe button's tag is 1 while subscribed and 0 after unsubscribing, as the
        // clicks below show.
        assertTrue(AppStart.await(() -> url.getText().toString().equals("/r/askscience/") && Integer.valueOf(1).equals(subscribe.getTag())));
        subscribe.performClick();
        snackbar(main, main.getString(R.string.unsubscribed));
        assertTrue(AppStart.await(() -> Integer.valueOf(0).equals(subscribe.getTag())));
        // The drawer list changes only after a refresh; without it the old rows would still show.
        main.getDrawerFragment().refreshSubreddits();
        assertTrue(AppStart.await(() -> drawerRow(drawer, "/r/askscience/") == null && drawerRow(drawer, "/r/news/") != null));
        subscribe.performClick();
        snackbar(main, main.getString(R.string.subscribed));
        assertTrue(AppStart.await(() -> Integer.valueOf(1).equals(subscribe.getTag())));
        main.getDrawerFragment().refreshSubreddits();
        assertTrue(AppStart.await(() -> drawerRow(drawer, "/r/askscience/") != null));

        // The drawer row's own add/remove button unsubscribes without opening the subreddit.
        ImageButton news = drawerRow(drawer, "/r/news/").findViewById(R.id.cell_drawer_add_remove_subreddit);
        news.performClick();
        assertTrue(AppStart.await(() -> Integer.valueOf(0).equals(news.getTag())));
        main.getDrawerFragment().refreshSubreddits();
        assertTrue(AppStart.await(() -> drawerRow(drawer, "/r/news/") == null && drawerRow(drawer, "/r/askscience/") != null));
    }

    @Test
    public void gildsAPostAndGivesGoldForTheMonthsPicked() throws Exception {
        MainActivity main = start("alice", "alice-pass");
        View row = row(main, "Sunrise over the harbour");
        // Gilding the post raises its gilded count on the server to one.
        more(row, main.getString(R.string.gild));
        snackbar(main, main.getString(R.string.gilded));
        assertEquals(1, post(idOf("/r/pics/new", "Sunrise")).get("gilded").asInt());

        for (int months : new int[]{2, 1}) {
            more(row, main.getString(R.string.give_gold_to_user, "carol"));
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            SeekBar picker = (SeekBar) views(dialog.getWindow().getDecorView(), SeekBar.class).get(0);
            // The seek bar starts at zero, so progress is the number of months minus one.
            picker.setProgress(months - 1);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // alice has one creddit left: two months are refused with the site's reason, one is given.
            snackbar(main, months == 2 ? "INSUFFICIENT_CREDDITS" : main.getString(R.string.gold_given));
        }
        // The one month that was given leaves the recipient marked as gold.
        assertTrue(get("/user/carol/about").get("data").get("is_gold").asBoolean());
    }

    @Test
    public void marksOwnPostNsfwAndDeletesIt() throws Exception {
        MainActivity main = start("alice", "alice-pass");
        String id = idOf("/r/pics/new", "My grandfather");
        // Marking NSFW is checked on the server, then the feed is refreshed so the row's thumbnail
        // is rebuilt as the NSFW image.
        more(row(main, "My grandfather"), main.getString(R.string.mark_nsfw));
        snackbar(main, main.getString(R.string.marked));
        assertTrue(post(id).get("over_18").asBoolean());
        shadowOf(main).clickMenuItem(R.id.menu_main_action_refresh);
        ImageView thumbnail = row(main, "My grandfather").findViewById(R.id.activity_main_row_type_reddit_iv_image);
        assertTrue(AppStart.await(() -> thumbnail.getDrawable() != null && shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == R.drawable.nsfw));
        more(row(main, "My grandfather"), main.getString(R.string.unmark_nsfw));
        snackbar(main, main.getString(R.string.unmarked));
        assertFalse(post(id).get("over_18").asBoolean());

        // A long press on the thumbnail opens the detail screen for the post, which is built from
        // the started Intent.
        row(main, "My grandfather").findViewById(R.id.activity_main_row_type_reddit_iv_image).performLongClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        ContentDetailActivity screen = Robolectric.buildActivity(ContentDetailActivity.class, detail).setup().get();
        Menu menu = ((Toolbar) screen.findViewById(R.id.comment_toolbar)).getMenu();
        // The delete entry appears only once the screen knows the post belongs to the signed-in
        // account.
        assertTrue(AppStart.await(() -> menu.findItem(R.id.menu_content_detail_action_delete) != null
                && menu.findItem(R.id.menu_content_detail_action_delete).isVisible()));
        shadowOf(screen).clickMenuItem(R.id.menu_content_detail_action_delete);
        // A deleted post keeps its listing, but its author reads "[deleted]".
        assertTrue(AppStart.await(() -> post(id).get("author").asText().equals("[deleted]")));
    }

    @Test
    public void moderatesFromTheRowMenu() throws Exception {
        MainActivity main = start("bob", "bob-pass");
        // Once this subreddit is open, moderator options appear for this account.
        openSubreddit(main, "redfeed");
        assertTrue(AppStart.await(() -> main.toolbar.getMenu().findItem(R.id.menu_main_action_mod_options).isVisible()));
        String requestId = idOf("/r/redfeed/new", "Feature request");

        more(row(main, "Feature request"), main.getString(R.string.mod_approve));
        // Each moderator action asks for confirmation before it reaches the server.
        confirm();
        snackbar(main, main.getString(R.string.approved));
        assertEquals("bob", post(requestId).get("approved_by").asText());

        more(row(main, "Updates"), main.getString(R.string.mod_distinguish));
        confirm();
        // The distinguish check reads the post under a fixed id.
        assertTrue(AppStart.await(() -> "moderator".equals(post("3r8de3").get("distinguished").asText())));

        more(row(main, "Feature request"), main.getString(R.string.mod_remove));
        confirm();
        assertTrue(AppStart.await(() -> post(requestId).get("removed").asBoolean()));
        // The visible titles are joined in order; after removal the feed must start with "Updates"
        // and not list the removed post.
        assertTrue(AppStart.await(() -> {
            String titles = "";
            for (View title : views(feed(main), R.id.activity_main_row_type_reddit_tv_title)) titles += ((TextView) title).getText() + "\n";
            return titles.startsWith("Updates") && !titles.contains("Feature request");
        }));
    }

    /** Opens the subreddit typed into the left drawer's search field. */
    private static void openSubreddit(MainActivity main, String name) throws Exception {
        ((EditText) main.findViewById(R.id.fragment_drawer_et_search)).setText(name);
        // The search button opens the typed name; unlike the IME action, it is pressed here
        // directly.
        main.findViewById(R.id.fragment_drawer_ib_search).performClick();
        // The subreddit is fetched in the background, then shown (its title) and handed to the pages.
        assertTrue(AppStart.await(() -> main.getSubreddit() != null && main.getSubreddit().getRelativeLocation().equals("/r/" + name + "/")
                && main.toolbar.getTitle().toString().equals(main.getSubreddit().getTitle())));
    }

    private static void assertListedInNew(MainActivity main, String name, String title) throws Exception {
        // The post is searched for on the subreddit's "new" page; row fails the test if it never
        // appears.
        openSubreddit(main, name);
        main.getPager().setCurrentItem(MainActivity.SUBREDDIT.NEW.getValue());
        row(main, title);
    }

    @Test
    public void linkSharedByAnotherAppFillsTheFormAndIsPostedOnceItHasATitle() throws Exception {
        // A plain-text share from another app carries only a URL.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/shared-page");
        // The shared Intent is resolved for a signed-in account before the activity is handed
        // over, so the posting form opens straight away.
        MainActivity main = AppStart.handOver(AppStart.resolved("alice", "alice-pass", share)).get();
        assertTrue(AppStart.await(() -> main.findViewById(R.id.fragment_add_post_et_url) != null));
        EditText url = main.findViewById(R.id.fragment_add_post_et_url);
        // The form is filled from the shared text with the link type chosen.
        assertEquals("https://example.org/shared-page", url.getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.fragment_add_post_rb_link)).isChecked());
        Button submit = main.findViewById(R.id.fragment_add_post_but_submit);
        assertTrue(AppStart.await(submit::isEnabled));

        ((EditText) main.findViewById(R.id.fragment_add_post_et_subreddit)).setText("redfeed");
        // Submitting without a title is refused by the server, and its error code is shown in the
        // snackbar.
        submit.performClick();
        snackbar(main, "NO_TEXT");
        ((EditText) main.findViewById(R.id.fragment_add_post_et_title)).setText("A page worth reading");
        submit.performClick();
        snackbar(main, main.getString(R.string.submitted));
        // A successful post closes the form, which is why the URL field is gone.
        assertTrue(AppStart.await(() -> main.findViewById(R.id.fragment_add_post_et_url) == null));
        assertListedInNew(main, "redfeed", "A page worth reading");
    }

    /** The digits of a captcha image as a reader sees them: the 3x5 blocks of each of its six digits. */
    private static String read(Bitmap image) {
        // Each digit is sampled as 15 blocks in a 3 by 5 grid and matched against the table by
        // index; a pattern not in the table appends -1.
        String[] glyphs = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
                "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
        // Sample points are laid out for an image 208 units wide and scaled to the real width; a
        // 416-pixel image gives a scale of 2.
        double scale = image.getWidth() / 208.0;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            StringBuilder blocks = new StringBuilder();
            // Block b of digit i is sampled at x = 20 + 32i + 8(b % 3) and y = 12 + 8(b / 3). For
            // i = 1 and b = 5 that is (68, 20) before scaling. A red value below 128 counts as a
            // dark block.
            for (int b = 0; b < 15; b++)
                blocks.append(Color.red(image.getPixel((int) ((20 + 32 * i + 8 * (b % 3)) * scale), (int) ((12 + 8 * (b / 3)) * scale))) < 128 ? '1' : '0');
            digits.append(java.util.Arrays.asList(glyphs).indexOf(blocks.toString()));
        }
        return digits.toString();
    }

    /**
     * Native graphics mode gives the bitmaps real pixels, which read depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textPostWithTheCaptchaTheSiteAsksFor() throws Exception {
        MainActivity main = start("bob", "bob-pass");
        openSubreddit(main, "askscience");
        shadowOf(main).clickMenuItem(R.id.menu_main_action_add_post);
        // Opening the post form here shows a captcha field, since the server asks this account for
        // one.
        assertTrue(AppStart.await(() -> main.findViewById(R.id.fragment_add_post_iv_captcha) != null));
        assertEquals("askscience", ((EditText) main.findViewById(R.id.fragment_add_post_et_subreddit)).getText().toString());
        TextView rules = main.findViewById(R.id.fragment_add_post_tv_submit_text);
        ImageView captcha = main.findViewById(R.id.fragment_add_post_iv_captcha);
        EditText answer = main.findViewById(R.id.fragment_add_post_et_captcha);
        Button submit = main.findViewById(R.id.fragment_add_post_but_submit);
        assertTrue(AppStart.await(() -> submit.isEnabled() && captcha.getDrawable() instanceof BitmapDrawable));
        assertEquals("Ask one question per post.", rules.getText().toString().trim());
        assertEquals(main.getString(R.string.add_post_link), ((RadioButton) main.findViewById(R.id.fragment_add_post_rb_link)).getText().toString());

        ((RadioButton) main.findViewById(R.id.fragment_add_post_rb_text)).performClick();
        ((EditText) main.findViewById(R.id.fragment_add_post_et_title)).setText("Why is the sky blue at noon?");
        ((EditText) main.findViewById(R.id.fragment_add_post_et_link_text)).setText("And red at sunset?");
        Bitmap first = ((BitmapDrawable) captcha.getDrawable()).getBitmap();
        // The answer is chosen so it always differs from what was read, which forces a refusal
        // first.
        answer.setText(read(first).equals("000000") ? "111111" : "000000");
        submit.performClick();
        snackbar(main, "BAD_CAPTCHA");
        // A refusal loads a new captcha; the check waits for a different bitmap object before
        // reading it.
        assertTrue(AppStart.await(() -> captcha.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) captcha.getDrawable()).getBitmap() != first));
        // The second answer is read from the new image, so the post goes through.
        answer.setText(read(((BitmapDrawable) captcha.getDrawable()).getBitmap()));
        submit.performClick();
        snackbar(main, main.getString(R.string.submitted));
        assertListedInNew(main, "askscience", "Why is the sky blue at noon?");
    }
}
