/*
 * Tests for the multireddit screens: tapping the left drawer's multis button starts a second
 * MainActivity, which the tests build and drive through its left list of multis and its right
 * drawer of one multi's details. Each change made on screen is checked against the server through
 * kept, which lists the signed-in user's multis with the app's own client. rows reads list titles
 * straight from the adapters, so checks do not depend on what is laid out.
 */
package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.MultiRedditUpdateRequest;
import net.dean.jraw.managers.MultiRedditManager;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The multireddit screens, opened from the left drawer's multis button, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MultiredditTest extends TestSite {

    /**
     * Each row is made with getView and no recycled view, and its title is read. Rows are counted
     * from the adapter, including ones off screen.
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title)).getText().toString());
        return out;
    }

    /**
     * The multis button starts another MainActivity rather than changing this one; the recorded
     * intent is built into it and set up.
     */
    static MainActivity openMultis(MainActivity main) throws Exception {
        main.findViewById(R.id.fragment_drawer_ib_multis).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /** The signed-in user's multireddit of that name as the server keeps it, or null. */
    static JsonNode kept(String name) {
        // Uses the app's signed-in client and /api/multi/mine, which returns a JSON array of
        // entries each holding a data object. The data node of the first entry whose name equals
        // the argument is returned, or null if none does.
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        for (JsonNode m : client.execute(client.request().path("/api/multi/mine").build()).getJson())
            if (m.get("data").get("name").asText().equals(name)) return m.get("data");
        return null;
    }

    static MainActivity signedInMultis() throws Exception {
        MainActivity main = AppStart.start("alice", "alice-pass", null).get();
        // The wait for more than one row asks for at least one of the user's multis to be loaded
        // after the leading "subscribed" row.
        assertTrue(AppStart.await(() -> Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)));
        MainActivity multis = openMultis(main);
        assertTrue(AppStart.await(() -> rows(multis.findViewById(R.id.fragment_drawer_multis_lst_multis)).size() > 1));
        return multis;
    }

    static void pick(MainActivity multis, String name) {
        ListView left = multis.findViewById(R.id.fragment_drawer_multis_lst_multis);
        // The click goes through the list with a freshly made row view; position and id are both
        // the row's index.
        int i = rows(left).indexOf(name);
        left.performItemClick(left.getAdapter().getView(i, null, left), i, i);
    }

    /** Types into the dialog the button opens (if it has a field) and presses its positive button. */
    static void answer(MainActivity multis, int button, String text) {
        // The first EditText in the dialog gets the text. A null text skips typing, for dialogs
        // that only confirm, such as delete.
        multis.findViewById(button).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) SearchResultActivityTest.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void multisAskForSignInWhenSignedOut() throws Exception {
        // Starting with no account, the multis button must show the sign-in-needed snackbar and
        // start no activity.
        MainActivity main = AppStart.start();
        main.findViewById(R.id.fragment_drawer_ib_multis).performClick();
        assertTrue(AppStart.await(() -> main.findViewById(android.support.design.R.id.snackbar_text) != null));
        assertEquals(main.getString(R.string.you_have_to_be_logged_in_to_complete_this_request),
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void listsCreatesAndOpensMultis() throws Exception {
        // A multi created from the left drawer appears in the list and is kept as private on the
        // server.
        MainActivity multis = signedInMultis();
        ListView left = multis.findViewById(R.id.fragment_drawer_multis_lst_multis);
        assertEquals("subscribed", rows(left).get(0));
        assertTrue(rows(left).contains("photos"));
        ((EditText) multis.findViewById(R.id.fragment_drawer_multis_et_multi)).setText("travel");
        multis.findViewById(R.id.fragment_drawer_multis_ib_create).performClick();
        assertTrue(AppStart.await(() -> rows(left).contains("travel")));
        assertEquals("private", kept("travel").get("visibility").asText());

        // Choosing photos shows its feed, title and creator. Choosing travel afterwards, and
        // waiting for every DrawerFragmentMultisRightVisibility thread to finish, must leave
        // photos public on the server.
        pick(multis, "photos");
        assertTrue(SearchResultActivityTest.feedShows(multis, "Sunrise over the harbour"));
        assertEquals("photos", multis.getToolbar().getTitle().toString());
        assertEquals("/u/alice", ((TextView) multis.findViewById(R.id.fragment_main_drawer_multis_right_tv_created_by)).getText().toString());
        // Showing a multi of another visibility changes none on the server.
        pick(multis, "travel");
        assertEquals("travel", multis.getToolbar().getTitle().toString());
        assertTrue(AppStart.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("DrawerFragmentMultisRightVisibility"))));
        assertEquals("public", kept("photos").get("visibility").asText());

        // A reload changes the list's rows only as it tells the list.
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        // The multi is created on the server directly, behind the app's back, and the main looper
        // is drained so no older main-thread work muddles the check.
        new MultiRedditManager(client).createOrUpdate(new MultiRedditUpdateRequest.Builder("alice", "cooking").build());
        shadowOf(Looper.getMainLooper()).idle();
        multis.getDrawerFragmentMultis().reload();
        // Until the reload hands its answer to the main thread, without letting that thread run.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle() && left.getCount() == left.getAdapter().getCount(); i++) Thread.sleep(10);
        // Before the main thread runs the reload's queued work, the ListView's count must still
        // equal its adapter's, so the adapter's rows were not changed off the main thread.
        assertEquals(left.getCount(), left.getAdapter().getCount());
        assertTrue(AppStart.await(() -> rows(left).contains("cooking") && left.getCount() == left.getAdapter().getCount()));

        // The row's delete button deletes off the main thread; a second tap before the row goes removes nothing more.
        View delete = left.getAdapter().getView(rows(left).indexOf("travel"), null, left).findViewById(R.id.cell_drawer_multis_right_ib_delete);
        // mainThreadRequests returns the request paths made on the main thread, and the delete
        // path must not be among them. Tapping twice must still leave cooking in place, so the
        // second tap deletes no other row.
        assertFalse(SignedInActionsTest.mainThreadRequests(() -> {
            delete.performClick();
            delete.performClick();
            return AppStart.await(() -> !rows(left).contains("travel") && kept("travel") == null);
        }).contains("/api/multi/user/alice/m/travel"));
        assertTrue(rows(left).contains("cooking"));
    }

    @Test
    public void rightDrawerChangesAreKeptByTheServer() throws Exception {
        MainActivity multis = signedInMultis();
        pick(multis, "learning");
        ListView subs = multis.findViewById(R.id.fragment_drawer_multis_right_lst_subreddits);
        // learning starts with askscience and news. Typing "pi" must offer exactly "pics" as a
        // suggestion, and adding it appends /r/pics on screen and on the server.
        assertTrue(AppStart.await(() -> rows(subs).equals(Arrays.asList("/r/askscience", "/r/news"))));

        AutoCompleteTextView input = multis.findViewById(R.id.auto_complete_with_progress_actv);
        input.setText("pi");
        assertTrue(AppStart.await(() -> input.getAdapter().getCount() == 1 && "pics".equals(input.getAdapter().getItem(0))));
        input.setText("pics");
        multis.findViewById(R.id.fragment_drawer_multis_right_ib_add).performClick();
        assertTrue(AppStart.await(() -> rows(subs).equals(Arrays.asList("/r/askscience", "/r/news", "/r/pics"))));
        // The server keeps the subreddits in the order they were added, as name objects.
        assertEquals("[{\"name\":\"askscience\"},{\"name\":\"news\"},{\"name\":\"pics\"}]", kept("learning").get("subreddits").toString());

        // Deleting row 1 removes news. Adding "/r/news" back, with the prefix, appends it at the
        // end.
        subs.getAdapter().getView(1, null, subs).findViewById(R.id.cell_drawer_multis_right_ib_delete).performClick();
        assertTrue(AppStart.await(() -> rows(subs).equals(Arrays.asList("/r/askscience", "/r/pics"))));
        assertEquals("[{\"name\":\"askscience\"},{\"name\":\"pics\"}]", kept("learning").get("subreddits").toString());
        input.setText("/r/news");
        multis.findViewById(R.id.fragment_drawer_multis_right_ib_add).performClick();
        assertTrue(AppStart.await(() -> rows(subs).equals(Arrays.asList("/r/askscience", "/r/pics", "/r/news"))));

        // The description is saved on the server and shown in the drawer. Switching to public
        // afterwards keeps that description.
        answer(multis, R.id.fragment_main_drawer_multis_right_but_edit_description, "Science and the news");
        assertTrue(AppStart.await(() -> "Science and the news".equals(kept("learning").get("description_md").asText())
                && "Science and the news".equals(((TextView) multis.findViewById(R.id.fragment_main_drawer_multis_right_tv_description)).getText().toString())));

        multis.findViewById(R.id.fragment_main_drawer_multis_right_rb_public).performClick();
        assertTrue(AppStart.await(() -> "public".equals(kept("learning").get("visibility").asText())));
        assertEquals("Science and the news", kept("learning").get("description_md").asText());

        // Renaming must drop learning and keep its content under studies on the server, with the
        // visibility carried over. The left list shows the new name.
        answer(multis, R.id.fragment_main_drawer_multis_right_but_rename, "studies");
        assertTrue(AppStart.await(() -> kept("studies") != null && kept("learning") == null));
        ListView left = multis.findViewById(R.id.fragment_drawer_multis_lst_multis);
        assertTrue(AppStart.await(() -> rows(left).contains("studies")));
        assertEquals("public", kept("studies").get("visibility").asText());

        // The copy must hold the same subreddits as studies, and deleting through a confirm-only
        // dialog removes studies from the list and the server.
        answer(multis, R.id.fragment_main_drawer_multis_right_but_copy, "studies_copy");
        assertTrue(AppStart.await(() -> rows(left).contains("studies_copy")));
        assertEquals(kept("studies").get("subreddits"), kept("studies_copy").get("subreddits"));

        answer(multis, R.id.fragment_main_drawer_multis_right_but_delete, null);
        assertTrue(AppStart.await(() -> !rows(left).contains("studies")));
        assertEquals(null, kept("studies"));
    }
}
