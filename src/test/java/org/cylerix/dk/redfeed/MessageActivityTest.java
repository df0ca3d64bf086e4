/*
 * Tests for the message features that drive real activities under Robolectric and check the
 * results both on screen and on the SiteServer the tests run against. The screen half waits for
 * things: signedIn starts the app and waits for the account, openInbox turns the menu tap into a
 * built MessageActivity, form waits until the message form can accept a send, and send fills and
 * submits it. The server half is messages, which reads a user's lists through its own client. The
 * names sort so that reportAndBlockThenTheInboxShowsItsEmptyRow runs after the tests that read
 * alice's inbox, since it blocks both of its senders.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.models.Subreddit;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import siteserver.SiteServer;

/** Private messages: sending from a profile and from the right drawer, and the inbox screen (blocking runs last). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "h1600dp")
public class MessageActivityTest extends TestSite {

    /** Waits for a snackbar with the text on the activity. */
    static boolean snackbar(Activity activity, String text) throws Exception {
        // await polls the condition and returns whether it became true, so callers wrap the result
        // in assertTrue. The search starts at the decor view so it finds a snackbar anywhere in
        // the window.
        return await(() -> has(activity.getWindow().getDecorView(), text));
    }

    /**
     * Depth-first search of the view tree. A view matches only if it has the snackbar text id and
     * its text equals the argument exactly, so "NO_TEXT" does not match a longer message. The cast
     * assumes the view with that id is a TextView.
     */
    private static boolean has(View v, String text) {
        if (v.getId() == android.support.design.R.id.snackbar_text && ((TextView) v).getText().toString().equals(text)) return true;
        // Recurses into every child and stops at the first match. A leaf that does not match gives
        // false.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Messages of a user as the site holds them ("author:subject:subreddit"), where = inbox, unread or sent. */
    static List<String> messages(String user, String where) throws Exception {
        // A separate client, apart from the app's Defaults client, signs in with the user +
        // "-pass" password convention used across these tests. Reading another user's mail this
        // way leaves the app's session alone.
        RedditClient other = new RedditClient(UserAgent.of("test"));
        other.login(new Credentials(user, user + "-pass"));
        List<String> out = new ArrayList<>();
        // Lists /message/<where> and joins each child's author, subject and subreddit with colons.
        // For example, dave's message to alice in /r/pics reads "dave:Your workshop photo:pics".
        for (JsonNode m : other.execute(other.request().path("/message/" + where).build()).getJson().get("data").get("children"))
            out.add(m.get("data").get("author").asText() + ":" + m.get("data").get("subject").asText() + ":" + m.get("data").get("subreddit").asText());
        return out;
    }

    static MainActivity signedIn(String user) throws Exception {
        // Sign-in finishes in the background after start returns, so the test waits until the
        // shared user client reports this exact user before it touches anything that needs an
        // account.
        MainActivity main = AppStart.start(user, user + "-pass", null).get();
        assertTrue(await(() -> user.equals(Defaults.getExistingInstance().getUserClient().getAuthenticatedUser())));
        return main;
    }

    static MessageActivity openInbox(MainActivity main) {
        // Robolectric records a started activity but does not launch it. The recorded intent is
        // therefore built into a MessageActivity and taken through setup, which creates, starts
        // and resumes it.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_private_messages);
        return Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The shown row of the message with this subject. */
    static View row(MessageActivity inbox, String subject) throws Exception {
        // The one-element array lets the polling lambda hand the row back. Only children the
        // RecyclerView has laid out are searched, and the tall h1600dp screen on the class leaves
        // room for the rows. If two rows share a subject, the later one wins.
        RecyclerView list = inbox.findViewById(R.id.activity_message_lst_messages);
        View[] found = new View[1];
        assertTrue(await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.activity_message_row_type_message_tv_title);
                // Rows without the message title view, such as the single no_data row, give null
                // here and are passed over.
                if (title != null && title.getText().toString().equals(subject)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Taps the subreddit in the left drawer's list. */
    static void openSubreddit(MainActivity main, String name) throws Exception {
        // Polls until the drawer has loaded a Subreddit whose data url equals "/r/<name>/". Items
        // of other types in the list are passed over. The index starts at -1 to mean "not found
        // yet".
        ListView subs = main.findViewById(R.id.fragment_drawer_lst_subreddit);
        int[] at = {-1};
        assertTrue(await(() -> {
            for (int i = 0; i < subs.getCount(); i++)
                if (subs.getItemAtPosition(i) instanceof Subreddit && ("/r/" + name + "/").equals(((Subreddit) subs.getItemAtPosition(i)).getDataNode().path("url").asText())) at[0] = i;
            return at[0] >= 0;
        }));
        // The click goes through the list's item-click path with no row view. The id argument is 0
        // because the handler is reached by position.
        subs.performItemClick(null, at[0], 0);
    }

    /** The message form once it is shown and can be sent. */
    static View form(FragmentActivity activity) throws Exception {
        // A form only counts as ready when the fragment has a view, the submit button is enabled
        // and no submit thread is running. Because of the last condition, a send that is still in
        // flight has ended before the next one fills the fields.
        View[] found = new View[1];
        assertTrue(await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof AddMessageFragment && f.getView() != null) found[0] = f.getView();
            return found[0] != null && found[0].findViewById(R.id.fragment_add_message_but_submit).isEnabled()
                    && !Defaults.isThreadAlive(Defaults.THREAD_ADD_MESSAGE_SUBMIT);
        }));
        return found[0];
    }

    /** Fills the message form and sends it. */
    static void send(FragmentActivity activity, String subject, String text, String captcha) throws Exception {
        // Going through form first means each send waits for the one before it. The outcome is not
        // waited for here; callers check the snackbar.
        View form = form(activity);
        ((EditText) form.findViewById(R.id.fragment_add_message_et_subject)).setText(subject);
        ((EditText) form.findViewById(R.id.fragment_add_post_et_link_text)).setText(text);
        ((EditText) form.findViewById(R.id.fragment_add_message_et_captcha)).setText(captcha);
        form.findViewById(R.id.fragment_add_message_but_submit).performClick();
    }

    @Test
    public void messageFromAProfileAsksTheCaptchaAndReachesTheInbox() throws Exception {
        // bob opens alice's profile as an author page. The profile's reply action opens the
        // message form with the recipient filled in, and the form shows a captcha field.
        UserProfileActivity profile = UserProfileActivityTest.openAuthor(AppStart.start("bob", "bob-pass", null).get(), "alice");
        shadowOf(profile).clickMenuItem(R.id.menu_message_action_reply);
        View form = form(profile);
        assertEquals("alice", ((EditText) form.findViewById(R.id.fragment_add_message_et_to)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_add_message_et_captcha).getVisibility());

        // A wrong answer must come back as the server's BAD_CAPTCHA error. The right answer is
        // then read from SiteServer's private captchas map by reflection: the first value the map
        // yields is sent.
        send(profile, "Moderator question", "Could you look at my post?", "wrong");
        assertTrue(snackbar(profile, "BAD_CAPTCHA"));
        Field captchas = SiteServer.class.getDeclaredField("captchas");
        captchas.setAccessible(true);
        String answer = ((Map<String, String>) captchas.get(server)).values().iterator().next();
        send(profile, "Moderator question", "Could you look at my post?", answer);
        assertTrue(snackbar(profile, profile.getString(R.string.submitted)));

        // A fresh start signed in as alice must list the message with bob shown as its sender.
        MessageActivity inbox = openInbox(signedIn("alice"));
        assertEquals("bob", ((TextView) row(inbox, "Moderator question").findViewById(R.id.activity_message_row_type_message_tv_user)).getText().toString());
    }

    @Test
    public void messageToTheModeratorsFromTheRightDrawerNeedsSubjectAndText() throws Exception {
        // The right drawer's moderator button only gets its click listener once the subreddit has
        // loaded, which is why the test waits for hasOnClickListeners before tapping it.
        MainActivity main = signedIn("alice");
        openSubreddit(main, "askscience");
        View mods = main.findViewById(R.id.fragment_main_drawer_right_ib_message_mods);
        assertTrue(await(() -> mods.hasOnClickListeners()));
        mods.performClick();
        View form = form(main);
        // Mail to a subreddit's moderators is addressed "/r/askscience/" and hides the captcha, so
        // the blank captcha passed to send below is accepted.
        assertEquals("/r/askscience/", ((EditText) form.findViewById(R.id.fragment_add_message_et_to)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.fragment_add_message_et_captcha).getVisibility());

        // Each missing field comes back as the server's error name in a snackbar. Only the
        // complete message arrives in bob's inbox, tagged with askscience.
        send(main, "", "Is this on topic?", "");
        assertTrue(snackbar(main, "NO_SUBJECT"));
        send(main, "On topic?", "", "");
        assertTrue(snackbar(main, "NO_TEXT"));
        send(main, "On topic?", "Is this on topic?", "");
        assertTrue(snackbar(main, main.getString(R.string.submitted)));
        assertTrue(messages("bob", "inbox").contains("alice:On topic?:askscience"));

        // A request that fails hides the progress again and says so.
        String site = System.getProperty("redfeed.base_url");
        // The base URL is swapped so the next send fails. The wait for the submit thread to end
        // happens before the finally block restores the URL, so the request really went to the
        // swapped address, and later requests use the site again.
        System.setProperty("redfeed.base_url", "http://127.0.0.1:1/");
        try {
            send(main, "On topic?", "Is this on topic?", "");
            assertTrue(await(() -> !Defaults.isThreadAlive(Defaults.THREAD_ADD_MESSAGE_SUBMIT)));
        } finally {
            System.setProperty("redfeed.base_url", site);
        }
        // After the failure the form must show the generic error and hide its progress bar again.
        assertTrue(snackbar(main, main.getString(R.string.generic_error)));
        assertEquals(View.GONE, form.findViewById(R.id.fragment_add_message_pb_working).getVisibility());
    }

    @Test
    public void inboxMarksReadAndUnreadRepliesAndOpensAuthorAndSubreddit() throws Exception {
        // alice's inbox row shows "/r/pics". Her unread list is non-empty before the inbox marks
        // it, then becomes empty, so opening the inbox marks messages read on the server.
        MainActivity main = signedIn("alice");
        MessageActivity inbox = openInbox(main);
        View row = row(inbox, "Your workshop photo");
        assertEquals("/r/pics", ((TextView) row.findViewById(R.id.activity_message_row_type_message_tv_subreddit)).getText().toString());
        assertFalse(messages("alice", "unread").isEmpty());
        assertTrue(await(() -> messages("alice", "unread").isEmpty()));

        // Each tap flips the button's label. The label starts as mark_read, becomes mark_unread
        // after one tap and mark_read after two, and that second tap leaves dave's message as
        // alice's only unread one on the server.
        Button unread = row.findViewById(R.id.activity_message_row_type_message_but_mark_unread);
        assertEquals(inbox.getString(R.string.mark_read), unread.getText().toString());
        unread.performClick();
        assertTrue(await(() -> unread.getText().toString().equals(inbox.getString(R.string.mark_unread))));
        unread.performClick();
        assertTrue(await(() -> unread.getText().toString().equals(inbox.getString(R.string.mark_read))));
        assertEquals(Arrays.asList("dave:Your workshop photo:pics"), messages("alice", "unread"));

        // Reply opens an inline reply box in the row. An empty reply is refused with NO_TEXT,
        // while a filled one lands in alice's sent list with a "re: " subject prefix.
        row.findViewById(R.id.activity_message_row_type_message_but_reply).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.activity_message_row_type_message_ll_reply).getVisibility());
        row.findViewById(R.id.activity_message_row_type_message_but_reply_in).performClick();
        assertTrue(snackbar(inbox, "NO_TEXT"));
        ((EditText) row.findViewById(R.id.activity_message_row_type_message_et_reply)).setText("Yes, please do.");
        row.findViewById(R.id.activity_message_row_type_message_but_reply_in).performClick();
        assertTrue(snackbar(inbox, inbox.getString(R.string.submitted)));
        assertTrue(messages("alice", "sent").contains("alice:re: Your workshop photo:pics"));

        // Tapping the author starts UserProfileActivity, and the author's name travels in the
        // "authorextra" extra.
        row.findViewById(R.id.activity_message_row_type_message_tv_user).performClick();
        Intent profile = shadowOf(inbox).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("dave", profile.getStringExtra("authorextra"));

        // Tapping the subreddit finishes the inbox, and the main activity switches to /r/pics/.
        row.findViewById(R.id.activity_message_row_type_message_tv_subreddit).performClick();
        assertTrue(inbox.isFinishing());
        assertTrue(await(() -> main.getSubreddit() != null && main.getSubreddit().getRelativeLocation().equals("/r/pics/")));
    }

    @Test
    public void reportAndBlockThenTheInboxShowsItsEmptyRow() throws Exception {
        // Pressing report with no reason chosen gives select_reason, and the report button is
        // tapped again before a reason is picked. Choosing spam then gives reported.
        MainActivity main = signedIn("alice");
        MessageActivity inbox = openInbox(main);
        View bob = row(inbox, "re: Widget question");
        bob.findViewById(R.id.activity_message_row_type_message_but_report).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(snackbar(inbox, inbox.getString(R.string.select_reason)));
        bob.findViewById(R.id.activity_message_row_type_message_but_report).performClick();
        report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.dialog_report_rb_spam)).setChecked(true);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(snackbar(inbox, inbox.getString(R.string.reported)));

        // Blocking bob and dave, the senders of both rows, must leave alice's server inbox empty.
        bob.findViewById(R.id.activity_message_row_type_message_but_block_user).performClick();
        row(inbox, "Your workshop photo").findViewById(R.id.activity_message_row_type_message_but_block_user).performClick();
        assertTrue(await(() -> messages("alice", "inbox").isEmpty()));

        // A freshly opened inbox shows one child, the no_data text row, in place of message rows.
        RecyclerView list = openInbox(main).findViewById(R.id.activity_message_lst_messages);
        assertTrue(await(() -> list.getChildCount() == 1));
        assertEquals(inbox.getString(R.string.no_data), ((TextView) list.getChildAt(0)).getText().toString());
    }
}
