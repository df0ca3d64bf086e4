/*
 * Drives the post screen as signed-in users against the test site and checks each job both on
 * screen and, through fresh(), on the site. Before every test alice signs in through the app's own
 * login dialog; approvingACommentKeepsIt signs in again as bob, who can moderate. Screens and rows
 * are reached through ContentDetailActivityTest's helpers. Adapter positions 0 and 1 come before
 * the comments, so tree index i is row i + 2. Actions post their work, so results are awaited with
 * AppStart.await, not read straight away.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.adapter;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.editText;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.item;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.latestDialog;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.menu;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.open;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.pick;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.row;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.text;
import static org.cylerix.dk.redfeed.ContentDetailActivityTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.VoteDirection;

import org.cylerix.dk.redfeed.adapter.ContentDetailAdapter;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The post screen's jobs for a signed-in user (alice; bob where a moderator is needed), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ContentDetailActivitySignedInTest extends TestSite {

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every test starts with alice's session.
        signIn("alice");
    }

    /** Signs in through the app's login dialog. */
    static void signIn(final String user) throws Exception {
        // A built HistoryActivity only hosts the login dialog; logging out first makes the
        // dialog's login the one checked below.
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        Defaults.getExistingInstance().getUserClient().logout();
        Defaults.getExistingInstance().showLoginDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the user field at child 0 and the password field at child 1. The
        // password used is the user name plus "-pass".
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(user + "-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-in runs asynchronously, so the test waits until the client reports this user as
        // authenticated.
        assertTrue(await(() -> user.equals(Defaults.getExistingInstance().getUserClient().getAuthenticatedUser())));
    }

    static String snackbar(final ContentDetailActivity activity) throws Exception {
        // The wait result is ignored; if no snackbar appears within 5 s, reading its text is left
        // to fail.
        await(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    static EditText form() {
        return editText(latestDialog().getWindow().getDecorView());
    }

    static void save() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String body(ContentDetailActivity activity, int position) {
        // Only comment rows hold a CommentNode, so position must be 2 or more; the cast fails on
        // the two rows ahead of them.
        return ((CommentNode) adapter(activity).getItem(position)).getComment().getBody();
    }

    /** Replies to the comment row through its reply box. */
    static void reply(ContentDetailActivity activity, int position, String text) {
        // The row is clicked before its reply button; repliesToAComment checks that the reply box
        // then opens, and that clicking another row closes it.
        CommentViewHolder row = row(activity, position);
        row.itemView.performClick();
        row.replyButton.performClick();
        row.replyEditText.setText(text);
        row.replySubmitButton.performClick();
    }

    /** The post as the site now gives it to alice. */
    static JsonNode fresh(ContentDetailActivity activity) {
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        // The permalink from the activity's own intent is requested with alice's client. The first
        // element of the reply is the post's listing, whose first child's data is the post, so
        // saved, hidden, score and selftext come straight from the site.
        return client.execute(client.request().path(activity.getIntent().getStringExtra(ContentDetailActivity.EXTRA_PERMALINK)).build())
                .getJson().get(0).get("data").get("children").get(0).get("data");
    }

    @Test
    public void aPostTheSiteCannotFindIsReportedAsAnError() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // An id the site does not know yields an error, which shows as a snackbar. The intent
        // comes from a bare activity, as openDetail builds it.
        GenericRedditOps.openDetail(app, "/r/news/comments/zz9zz9/gone/", null, "t3_zz9zz9", null, null);
        final ContentDetailActivity activity = Robolectric.buildActivity(ContentDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(await(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null));
        // With no post loaded, save, hide, share and open-in-browser stay hidden, so none can act
        // on a missing post.
        for (int id : new int[]{R.id.menu_content_detail_action_save, R.id.menu_content_detail_action_hide,
                R.id.menu_content_detail_action_share, R.id.menu_content_detail_action_open_external}) {
            assertFalse(item(activity, id).isVisible());
        }
    }

    @Test
    public void repliesToThePostWithTheMarkdownFormAndRefusesAnEmptyReply() throws Exception {
        final ContentDetailActivity activity = open("askscience", "Why does ice float").get();
        menu(activity, R.id.menu_content_detail_action_reply);
        // An empty reply is refused with the generic error, and the count of comment rows (item
        // count minus the two leading rows) stays at 8.
        form().setText("");
        save();
        assertEquals(activity.getString(R.string.generic_error), snackbar(activity));
        assertEquals(8, adapter(activity).getItemCount() - 2);

        menu(activity, R.id.menu_content_detail_action_reply);
        EditText text = form();
        text.setText("Thanks, all");
        // Bold wraps the selected whole text in **, giving the markdown the site stores.
        text.setSelection(0, text.length());
        latestDialog().findViewById(R.id.fragment_add_post_but_bold).performClick();
        assertEquals("**Thanks, all**", text.getText().toString());
        save();
        assertTrue(await(() -> tree(activity).contains("alice@1")));
        // alice's reply to the post is top level, and its tree index plus 2 gives its adapter
        // position.
        int mine = tree(activity).indexOf("alice@1") + 2;
        assertEquals("**Thanks, all**", body(activity, mine));
        Spanned shown = (Spanned) ((CommentViewHolder) row(activity, mine)).detailView.getText();
        assertEquals("Thanks, all", shown.toString().trim());
        // The row shows the markdown rendered: plain text with one StyleSpan, where the stored
        // body keeps the asterisks.
        assertEquals(1, shown.getSpans(0, shown.length(), StyleSpan.class).length);
    }

    @Test
    public void repliesToAComment() throws Exception {
        final ContentDetailActivity activity = open("pics", "Long exposure of the night train").get();
        // Rows 3 and 4 hold dave's and erin's comments. Opening dave's reply box and then clicking
        // erin's row closes dave's box, so only one reply box is open at a time.
        CommentViewHolder dave = row(activity, 3), erin = row(activity, 4);
        assertEquals("Thirty seconds at f/11.", body(activity, 3));
        dave.itemView.performClick();
        dave.replyButton.performClick();
        assertEquals(View.VISIBLE, dave.replyLayout.getVisibility());
        erin.itemView.performClick();
        assertEquals(View.GONE, dave.replyLayout.getVisibility());

        dave.itemView.performClick();
        dave.replyButton.performClick();
        dave.replyEditText.setText("Which lens?");
        dave.replySubmitButton.performClick();
        // The reply enters at position 4, right under dave's row; tree index 2 (position 4) is
        // alice one level deeper than dave.
        assertTrue(await(() -> adapter(activity).getItemCount() == 9 && row(activity, 4) != null));
        assertEquals("Which lens?", body(activity, 4));
        assertEquals("alice@3", tree(activity).get(2));
        assertEquals("Which lens?", ((CommentViewHolder) row(activity, 4)).detailView.getText().toString().trim());

        // After a refresh from the site the reply is still in the tree, so it was stored and not
        // only shown.
        menu(activity, R.id.menu_content_detail_action_refresh);
        assertTrue(await(() -> tree(activity).contains("alice@3")));
    }

    @Test
    public void editsAndDeletesOwnComment() throws Exception {
        final ContentDetailActivity activity = open("redfeed", "Updates").get();
        assertEquals("The widget change is great, thanks!", body(activity, 2));
        ((CommentViewHolder) row(activity, 2)).moreButton.performClick();
        // On alice's own comment, menu option 3 opens an edit form filled with the current body.
        pick(3);
        assertEquals("The widget change is great, thanks!", form().getText().toString());
        form().setText("The widget change is *great*.");
        save();
        assertTrue(await(() -> body(activity, 2).equals("The widget change is *great*.")));
        menu(activity, R.id.menu_content_detail_action_refresh);
        assertTrue(await(() -> activity.findViewById(R.id.loading_frame).getVisibility() == View.GONE));
        // After a refresh the row renders the edited markdown: *great* shows without asterisks.
        assertEquals("The widget change is great.", ((CommentViewHolder) row(activity, 2)).detailView.getText().toString().trim());

        ((CommentViewHolder) row(activity, 2)).moreButton.performClick();
        // Option 4 with confirmation deletes the comment; two rows, the leading ones, stay in the
        // adapter, and a refresh confirms it with the site.
        pick(4);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> adapter(activity).getItemCount() == 2));
        menu(activity, R.id.menu_content_detail_action_refresh);
        assertTrue(await(() -> activity.findViewById(R.id.loading_frame).getVisibility() == View.GONE));
        assertEquals(2, adapter(activity).getItemCount());
    }

    @Test
    public void editsAndDeletesOwnPost() throws Exception {
        final ContentDetailActivity activity = open("redfeed", "Feature request: dark theme").get();
        // Edit shows only for alice's own post; the form holds the self text, and the appended
        // markdown link must render as a URLSpan with that URL.
        assertTrue(item(activity, R.id.menu_content_detail_action_edit).isVisible());
        menu(activity, R.id.menu_content_detail_action_edit);
        assertEquals("The home screen widget is bright at night.", form().getText().toString());
        form().append(" See [this screenshot](https://example.org/widget.png).");
        save();
        assertTrue(await(() -> ((ContentDetailAdapter.SubmissionHolder) row(activity, 1)).detailText.getText().toString().contains("this screenshot")));
        Spanned self = (Spanned) ((ContentDetailAdapter.SubmissionHolder) row(activity, 1)).detailText.getText();
        assertEquals("https://example.org/widget.png", self.getSpans(0, self.length(), URLSpan.class)[0].getURL());

        menu(activity, R.id.menu_content_detail_action_delete);
        // Deleting the post shows [deleted] as the author, and the site's self text is [deleted]
        // too.
        assertTrue(await(() -> text(activity, R.id.activity_content_detail_author).startsWith("[deleted]")));
        assertEquals("[deleted]", fresh(activity).get("selftext").asText());
    }

    @Test
    public void votesSavesAndHidesFromTheMenuAndTheRows() throws Exception {
        final ContentDetailActivity activity = open("pics", "Sunrise over the harbour").get();
        // On another user's post the edit and delete items stay hidden.
        assertFalse(item(activity, R.id.menu_content_detail_action_edit).isVisible());
        assertFalse(item(activity, R.id.menu_content_detail_action_delete).isVisible());

        menu(activity, R.id.menu_content_detail_action_save);
        assertTrue(await(() -> fresh(activity).get("saved").asBoolean()));
        // Saving both changes the site's saved flag and relabels the item to unsave; saving again
        // clears it.
        assertTrue(await(() -> activity.getString(R.string.unsave).equals(item(activity, R.id.menu_content_detail_action_save).getTitle().toString())));
        menu(activity, R.id.menu_content_detail_action_save);
        assertTrue(await(() -> !fresh(activity).get("saved").asBoolean()));

        menu(activity, R.id.menu_content_detail_action_hide);
        assertTrue(await(() -> fresh(activity).get("hidden").asBoolean()));
        // The hide label is checked only after a refresh; the site's hidden flag is checked before
        // it.
        menu(activity, R.id.menu_content_detail_action_refresh);
        assertTrue(await(() -> activity.getString(R.string.unhide).equals(item(activity, R.id.menu_content_detail_action_hide).getTitle().toString())));
        menu(activity, R.id.menu_content_detail_action_hide);
        assertTrue(await(() -> !fresh(activity).get("hidden").asBoolean()));

        // The score is read from the site before the upvote, so the check is one more than that
        // value, not a fixed number.
        final int score = fresh(activity).get("score").asInt();
        activity.findViewById(R.id.activity_content_detail_iv_upvote).performClick();
        final TextView scoreView = activity.findViewById(R.id.activity_content_detail_tv_score);
        assertTrue(await(() -> scoreView.getCurrentTextColor() == activity.getResources().getColor(R.color.colorUpvote)));
        assertEquals(score + 1, fresh(activity).get("score").asInt());

        final CommentViewHolder dave = row(activity, 2);
        dave.itemView.performClick();
        dave.upArrow.performClick();
        // A comment upvote first recolours its points; after a refresh the comment from the site
        // carries the upvote.
        assertTrue(await(() -> dave.pointsView.getCurrentTextColor() == activity.getResources().getColor(R.color.colorUpvote)));
        menu(activity, R.id.menu_content_detail_action_refresh);
        assertTrue(await(() -> activity.findViewById(R.id.loading_frame).getVisibility() == View.GONE && row(activity, 2) != null));
        assertEquals(VoteDirection.UPVOTE, ((CommentNode) adapter(activity).getItem(2)).getComment().getVote());
    }

    @Test
    public void rowsBelowANewReplyActOnTheirOwnComment() throws Exception {
        final ContentDetailActivity activity = open("news", "City council").get();
        // Both comments are top level. Replying to erin's row 2 puts alice's reply at row 3 and
        // moves carol's comment to row 4, so the second reply, to row 4, must go to carol and land
        // at row 5.
        assertEquals(Arrays.asList("erin@1", "carol@1"), tree(activity));
        reply(activity, 2, "Agreed.");
        assertTrue(await(() -> tree(activity).size() == 3 && row(activity, 4) != null));
        reply(activity, 4, "In the side streets.");
        assertTrue(await(() -> tree(activity).size() == 4 && row(activity, 5) != null));
        assertEquals(Arrays.asList("erin@1", "alice@2", "carol@1", "alice@2"), tree(activity));
        assertEquals("In the side streets.", body(activity, 5));

        ((CommentViewHolder) row(activity, 4)).moreButton.performClick();
        pick(3);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> ((CommentViewHolder) row(activity, 4)).gildLayout.getVisibility() == View.VISIBLE));
    }

    @Test
    public void loadMoreBelowANewReplyReplacesItsOwnRow() throws Exception {
        RedditClient bob = ContentDetailActivityTest.user("bob");
        Submission universe = ContentDetailActivityTest.find("askscience", "How do we know the age");
        // bob's client reads the post's comments; the second element of the reply holds them, and
        // the first top-level comment is where bob's chain starts.
        String parent = new Listing<>(bob.execute(bob.request().path("/comments/" + universe.getId()).build()).getJson().get(1).get("data"),
                net.dean.jraw.models.Comment.class).get(0).getFullName();
        // Each reply goes to the previous one, building a chain from level 2 down to level 9 under
        // bob's first comment.
        for (int level = 2; level <= 9; level++) parent = ContentDetailActivityTest.reply(bob, parent, "level " + level);
        final ContentDetailActivity activity = open("askscience", "How do we know the age").get();
        reply(activity, 2, "Well put.");
        // With alice's reply under bob@1 the tree has 10 entries, and row 11 is the load-more row
        // for the part of the chain not yet loaded.
        assertTrue(await(() -> tree(activity).size() == 10 && row(activity, 11) != null));

        ((ContentDetailAdapter.LoadMoreHolder) row(activity, 11)).loadMoreButton.performClick();
        // Loading more replaces that row with the rest of the chain: alice's reply stays right
        // under bob@1, followed by bob@2 to bob@9.
        assertTrue(await(() -> tree(activity).equals(Arrays.asList("bob@1", "alice@2", "bob@2", "bob@3", "bob@4", "bob@5", "bob@6", "bob@7", "bob@8", "bob@9"))));
    }

    @Test
    public void approvingACommentKeepsIt() throws Exception {
        // bob is signed in as moderator, replacing alice's session from signIn().
        signIn("bob");
        final ContentDetailActivity activity = open("askscience", "Why does ice float").get();
        // The rows accept input only once the adapter is enabled, so the test waits before opening
        // the row's menu.
        assertTrue(await(() -> adapter(activity).isEnabled()));
        assertEquals("Silicon and gallium do the same.", body(activity, 7));
        ((CommentViewHolder) row(activity, 7)).moreButton.performClick();
        // Option 5 with confirmation approves the comment; the snackbar reports it approved, and
        // the row still shows the same text.
        pick(5);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.approved), snackbar(activity));
        assertEquals("Silicon and gallium do the same.", ((CommentViewHolder) row(activity, 7)).detailView.getText().toString().trim());
    }
}
