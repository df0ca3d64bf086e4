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
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import siteserver.SiteServer;

/** Signed-in actions of issue 9, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignedInActionsTest {
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSite.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static MainActivity start(String user, String password) throws Exception {
        MainActivity main = AppStart.start(user, password, null).get();
        assertTrue(AppStart.await(() -> feed(main) != null && feed(main).getChildCount() > 2));
        return main;
    }

    private static RecyclerView feed(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment && f.getView() != null && ((MainFragment) f).getPosition() == main.getPager().getCurrentItem())
                return f.getView().findViewById(R.id.fragment_main_lst_feed);
        return null;
    }

    /** The feed row whose title starts with the text. */
    private static View row(MainActivity main, String title) throws Exception {
        View[] found = new View[1];
        AppStart.await(() -> {
            RecyclerView list = feed(main);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_title);
                if (t != null && t.getText().toString().startsWith(title)) return (found[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        assertNotNull(title, found[0]);
        return found[0];
    }

    private static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    /** Waits for a snackbar with the text and gives its bar. */
    private static View snackbar(Activity activity, String text) throws Exception {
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
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        return client.execute(client.request().path(path).build()).getJson();
    }

    private static JsonNode post(String id) {
        return get("/comments/" + id).get(0).get("data").get("children").get(0).get("data");
    }

    private static CharSequence menuTitle(MainActivity main, int id) {
        return main.toolbar.getMenu().findItem(id).getTitle();
    }

    private static MainActivity restarted(Activity from) throws Exception {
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
        row(main, "City council").findViewById(R.id.activity_main_row_type_reddit_but_upvote).performClick();
        snackbar(main, main.getString(R.string.you_have_to_be_logged_in_to_complete_this_request));
        assertEquals(main.getString(R.string.menu_main_login), menuTitle(main, R.id.menu_main_action_login));

        shadowOf(main).clickMenuItem(R.id.menu_main_action_login);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("bob");
        ((EditText) fields.getChildAt(1)).setText("bob-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main = restarted(main);
        assertEquals(main.getString(R.string.menu_main_logout), menuTitle(main, R.id.menu_main_action_login));
        assertFalse(main.toolbar.getMenu().findItem(R.id.menu_main_action_mod_options).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_main_action_account);
        assertEquals("bob", shadowOf(main).getNextStartedActivity().getStringExtra("authorextra"));
        shadowOf(main).clickMenuItem(R.id.menu_main_action_private_messages);
        assertEquals("bob", shadowOf(main).getNextStartedActivity().getStringExtra("bundleAuthorExtra"));

        shadowOf(main).clickMenuItem(R.id.menu_main_action_login);
        main = restarted(main);
        assertFalse(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT));
        assertEquals(main.getString(R.string.menu_main_login), menuTitle(main, R.id.menu_main_action_login));
    }

    @Test
    public void votesOnAFeedRow() throws Exception {
        MainActivity main = start("bob", "bob-pass");
        View row = row(main, "City council");
        ImageButton up = row.findViewById(R.id.activity_main_row_type_reddit_but_upvote);
        ImageButton down = row.findViewById(R.id.activity_main_row_type_reddit_but_downvote);
        TextView score = row.findViewById(R.id.activity_main_row_type_reddit_tv_score);
        String id = null;
        for (JsonNode child : get("/r/news/new").get("data").get("children"))
            if (child.get("data").get("title").asText().startsWith("City council")) id = child.get("data").get("id").asText();
        int before = post(id).get("score").asInt();

        up.performClick();
        assertTrue(AppStart.await(() -> up.isEnabled() && score.getCurrentTextColor() == main.getResources().getColor(R.color.colorUpvote)));
        assertEquals(R.drawable.ic_upvote_enabled, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(before + 1, post(id).get("score").asInt());

        down.performClick();
        assertTrue(AppStart.await(() -> down.isEnabled() && score.getCurrentTextColor() == main.getResources().getColor(R.color.colorDownvote)));
        assertEquals(R.drawable.ic_upvote_disabled, shadowOf(up.getDrawable()).getCreatedFromResId());
        assertEquals(before - 1, post(id).get("score").asInt());

        down.performClick();
        assertTrue(AppStart.await(() -> down.isEnabled() && score.getCurrentTextColor() == main.getResources().getColor(R.color.colorVoteless)));
        assertEquals(before, post(id).get("score").asInt());
        assertTrue(post(id).get("likes").isNull());
    }
}
