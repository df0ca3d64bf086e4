/*
 * Tests the shared Defaults singleton and two colour helpers through a real history screen. The
 * areas covered are sign-in through the login dialog, keeping and dropping the login, voting with
 * and without a login, history and tags surviving a new singleton, and time, theme and colour
 * look-ups. Every test starts with the shared user client logged out. The sign-in helper fills the
 * dialog's two fields in order and presses its positive button. Results arrive asynchronously as a
 * snackbar, a started activity or a change in the client, so the tests poll for them.
 */
package org.cylerix.dk.redfeed.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.cylerix.dk.redfeed.AppStart.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.HistoryActivity;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;

import org.cylerix.dk.redfeed.TestSite;

/** Defaults' jobs through the app's own screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DefaultsTest extends TestSite {
    private HistoryActivity activity;

    @Before
    public void openHistory() {
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Logging out here makes every test start signed out, whatever an earlier one left behind.
        Defaults.getExistingInstance().getUserClient().logout();
    }

    private String snackbarText() throws Exception {
        final View[] found = new View[1];
        // The assignment inside the condition keeps the last lookup. If the wait runs out,
        // found[0] is still null and null is returned instead of throwing.
        await(() -> (found[0] = activity.findViewById(android.support.design.R.id.snackbar_text)) != null);
        return found[0] == null ? null : ((TextView) found[0]).getText().toString();
    }

    private void signIn(String user, String password) {
        Defaults.getExistingInstance().showLoginDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view must hold the user name field first and the password field second.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JsonNode get(String path) {
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        // Returns the raw JSON for a GET through the app's shared client.
        return client.execute(client.request().path(path).build()).getJson();
    }

    @Test
    public void signsInKeepsTheLoginAndRefusesAWrongPassword() throws Exception {
        signIn("alice", "wrong");
        // A wrong password shows the error name itself in the snackbar and leaves the user signed
        // out.
        assertEquals("WRONG_PASSWORD", snackbarText());
        assertFalse(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT));

        signIn("alice", "alice-pass");
        // A successful sign-in starts the main activity. The test waits for that intent before
        // reading it.
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT));
        assertEquals("alice", Defaults.getExistingInstance().getUserClient().getAuthenticatedUser());

        // After a restart the stored login signs in again off the main thread.
        Defaults.getExistingInstance().getUserClient().logout();
        final boolean[] again = new boolean[1];
        // The result comes back through a one-element array, and join() makes sure the write
        // happens before the check reads it.
        Thread thread = new Thread(() -> again[0] = Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT));
        thread.start();
        thread.join();
        assertTrue(again[0]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the main screen the login item signs out when a user is signed in, and the app's flag
        // drops at once.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_login);
        assertFalse(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT));
        // The session on the site ends in the background.
        assertTrue(await(() -> Defaults.getExistingInstance().getUserClient().getAuthenticatedUser() == null));
    }

    @Test
    public void upvoteAsksForTheLoginThenChangesTheScore() throws Exception {
        // The first submission in the newest listing of the pics subreddit, read before any vote.
        final Submission before = new Listing<>(get("/r/pics/new").get("data"), Submission.class).get(0);
        final ImageButton up = new ImageButton(activity);
        ImageButton down = new ImageButton(activity);
        TextView score = new TextView(activity);
        // While signed out, the vote is refused with the login snackbar.
        GenericRedditOps.upvote(activity, up, down, score, before, false);
        assertEquals(activity.getString(R.string.you_have_to_be_logged_in_to_complete_this_request), snackbarText());

        signIn("bob", "bob-pass");
        assertTrue(await(() -> Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)));
        GenericRedditOps.upvote(activity, up, down, score, before, false);
        // The vote counts as done once the up button is enabled and the submission's own data node
        // has "likes" set to true.
        assertTrue(await(() -> up.isEnabled() && before.getDataNode().get("likes").asBoolean()));
        // The server's score must be exactly one more than before: 10 would become 11.
        assertEquals(before.getScore() + 1, get("/comments/" + before.getId()).get(0).get("data").get("children").get(0).get("data").get("score").asInt());
        // An upvoted score is drawn in the upvote colour.
        assertEquals(activity.getResources().getColor(R.color.colorUpvote), score.getCurrentTextColor());
    }

    @Test
    public void historyAndTagsSurviveANewInstance() throws Exception {
        CommonData seen = new CommonData();
        seen.id = "t3_p1";
        seen.title = "seen";
        Defaults.getExistingInstance().addToHistory(seen);
        CommonData tag = new CommonData();
        tag.id = "alice";
        tag.title = "friend";
        // The tag's reserved1 int must come back as the same int after reloading.
        tag.reserved1 = 0xFF00FF00;
        Defaults.getExistingInstance().saveTag(tag);
        // History is switched off with apply() before the second add, so t3_p2 must never be
        // recorded.
        Defaults.getExistingInstance().getContentPrefs().edit().putBoolean("historyOnOff", false).apply();
        CommonData offRecord = new CommonData();
        offRecord.id = "t3_p2";
        Defaults.getExistingInstance().addToHistory(offRecord);

        Field instance = Defaults.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance makes getInstance build a fresh Defaults. initData
        // then reloads from storage, so only what was stored survives.
        instance.set(null, null);
        Defaults.getInstance(activity).initData();

        assertTrue(Defaults.getExistingInstance().isInHistory("t3_p1"));
        assertFalse(Defaults.getExistingInstance().isInHistory("t3_p2"));
        assertEquals("friend", Defaults.getExistingInstance().getTag("alice").title);
        assertEquals(0xFF00FF00, (int) Defaults.getExistingInstance().getTag("alice").reserved1);
    }

    @Test
    public void timeAndThemeLookUps() {
        // A date two hours back reads "2 hr. ago".
        assertEquals("2 hr. ago", Defaults.getExistingInstance().timeAgo(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L)));
        int colorRes = Defaults.getThemeColorResId(activity, R.attr.themeColorPrimary);
        // The theme attribute must resolve to a real colour resource, and getThemeColor must
        // return that resource's colour.
        assertNotEquals(0, colorRes);
        assertEquals(activity.getResources().getColor(colorRes), Defaults.getThemeColor(activity, R.attr.themeColorPrimary));
    }

    @Test
    public void colourLookUps() {
        // Opaque white that only just meets the ratio is a colour found, told apart from none found.
        assertNotEquals(ColorUtils.getContrastingTextColor(0xff757575, 4.5f), ColorUtils.getContrastingTextColor(Color.WHITE, 22f));
        float[] hsl = new float[3];
        // Converts the colour (255, 0, 128) to hue, saturation and lightness.
        ColorUtils.rgbToHsl(255, 0, 128, hsl);
        // Converting back must give exactly the same colour, with no rounding drift.
        assertEquals(Color.rgb(255, 0, 128), ColorUtils.hslToRgb(hsl));
    }
}
