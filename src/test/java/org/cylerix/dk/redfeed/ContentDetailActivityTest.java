/*
 * These Robolectric tests drive ContentDetailActivity through opening a post from the feed,
 * re-sorting and refreshing its comments, loading deeper replies, the header taps, the comment row
 * controls, search, and a live thread. A post is found by title on its subreddit's newest listing.
 * The helper that opens it lets GenericRedditOps.openDetail build the intent, then sets up the
 * real activity from that intent and waits until it is bound. Changes made by a second logged-in
 * RedditClient reach the screen through the site, so assertions on them poll with await. Most
 * helpers read state back from the comment RecyclerView, whose position 1 holds the post and whose
 * comments start at position 2.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.adapter.ContentDetailAdapter;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.widget.ContentDetailSearchFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The post screen's jobs, signed out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ContentDetailActivityTest extends TestSite {
    /**
     * Id of the live thread used by the live test; it goes into the paths for posting updates and
     * for reading the viewer count.
     */
    static final String LIVE = "x1y2z3a4b5c6";

    /** Another user of the site, acting beside the app. */
    static RedditClient user(String name) throws Exception {
        // Logs in before returning, so every request the caller sends through this client is made
        // as that user.
        RedditClient client = new RedditClient(UserAgent.of("test"));
        client.login(new Credentials(name, name + "-pass"));
        return client;
    }

    static JsonNode post(RedditClient client, String path, Object... form) {
        // JrawUtils.mapOf pairs the form varargs as alternating keys and values, so the form must
        // have an even length. For example, api_type, json, thing_id, id, text, body makes three
        // fields. The response body is returned as JSON.
        return client.execute(client.request().path(path).post(JrawUtils.mapOf(form)).build()).getJson();
    }

    static Submission find(String sr, String title) {
        RedditClient client = new RedditClient(UserAgent.of("test"));
        // Signed out and capped at 100 posts, so a post older than the newest 100 is not found.
        JsonNode page = client.execute(client.request().path("/r/" + sr + "/new").query("limit", "100").build()).getJson();
        // Matches on a title prefix and returns the first match in listing order. A prefix shared
        // by two posts therefore picks whichever the listing puts first.
        for (Submission s : new Listing<>(page.get("data"), Submission.class)) if (s.getTitle().startsWith(title)) return s;
        throw new AssertionError(title);
    }

    /** Opens the post with the extras GenericRedditOps.openDetail gives, as the feed does. */
    static ActivityController<ContentDetailActivity> open(String sr, String title) throws Exception {
        Submission s = find(sr, title);
        // A bare activity serves only as the context whose started intent is captured on the next
        // line.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // The provider is null for a post with no media, and then the thumbnail extra is null too.
        MediaProvider provider = MediaProvider.GetMediaProvider(app, s);
        GenericRedditOps.openDetail(app, s.getPermalink(), provider != null ? provider.getThumbLarge() : null, s.getFullName(), null, null);
        // getNextStartedActivity consumes the intent openDetail started, and setup runs the
        // activity through create, start, resume and visible.
        ActivityController<ContentDetailActivity> c = Robolectric.buildActivity(ContentDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        loaded(c.get());
        return c;
    }

    static RecyclerView comments(Activity activity) {
        return activity.findViewById(R.id.activity_content_detail_details_rv_comments);
    }

    static ContentDetailAdapter adapter(Activity activity) {
        return (ContentDetailAdapter) comments(activity).getAdapter();
    }

    static <T extends RecyclerView.ViewHolder> T row(Activity activity, int position) {
        // Unchecked cast: the caller's variable type must match the row's holder type, or the
        // assignment throws ClassCastException. Returns null for a position that is not laid out.
        return (T) comments(activity).findViewHolderForAdapterPosition(position);
    }

    /** Waits for the post to be bound and the list laid out. */
    static ContentDetailActivity loaded(final ContentDetailActivity activity) throws Exception {
        // Both the loading frame being gone and the post row at position 1 existing are needed
        // before comment rows can be read.
        assertTrue(await(() -> activity.findViewById(R.id.loading_frame).getVisibility() == View.GONE && row(activity, 1) != null));
        return activity;
    }

    /** The comment rows as "author@depth" ("more" for a load-more row), in list order. */
    static List<String> tree(Activity activity) {
        List<String> out = new ArrayList<>();
        // Starts at 2 because position 1 is the post and no lower position is a comment.
        for (int i = 2; i < adapter(activity).getItemCount(); i++) {
            Iterable<CommentNode> row = adapter(activity).getItem(i);
            // Anything not a CommentNode is a load-more row. For example, a top-level comment
            // gives its author followed by "@1".
            out.add(row instanceof CommentNode ? ((CommentNode) row).getComment().getAuthor() + "@" + ((CommentNode) row).getDepth() : "more");
        }
        return out;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<Integer> recordScrolls(Activity activity) {
        final List<Integer> scrolls = new ArrayList<>();
        // Swapping in this layout manager records each requested smooth-scroll target instead of
        // scrolling. The list never moves, so the positions the tests read stay laid out. The
        // returned list fills as scrolls are requested.
        comments(activity).setLayoutManager(new LinearLayoutManager(activity) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                scrolls.add(position);
            }
        });
        return scrolls;
    }

    static MenuItem item(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.comment_toolbar)).getMenu().findItem(id);
    }

    /** Picks the item from the toolbar's menu, as a tap in its overflow does. */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.comment_toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static AlertDialog latestDialog() {
        // Cast to the support AlertDialog, so this fails if the latest dialog is a framework one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int item) {
        // The null view is passed straight to the list's click listener, so only the position and
        // id matter.
        latestDialog().getListView().performItemClick(null, item, item);
    }

    static void search(Activity activity, String query) {
        menu(activity, R.id.menu_content_detail_action_search);
        // The dialog's text field is found by walking its decor view, since the test has no id for
        // it.
        editText(latestDialog().getWindow().getDecorView()).setText(query);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText editText(View view) {
        // Depth-first over children in order, returning the first EditText found, or null when
        // there is none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static boolean highlighted(Activity activity, int position) {
        Spanned body = (Spanned) ((CommentViewHolder) row(activity, position)).detailView.getText();
        // A row counts as highlighted if its body text carries any BackgroundColorSpan at all.
        return body.getSpans(0, body.length(), BackgroundColorSpan.class).length > 0;
    }

    static ContentDetailSearchFragment searchPanel(ContentDetailActivity activity) {
        // Returns null while the search panel is closed, which the back-press test relies on.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ContentDetailSearchFragment) return (ContentDetailSearchFragment) f;
        return null;
    }

    static View feedRow(RecyclerView feed, String title) {
        // Scans only attached children, so a post scrolled off screen is not found and await keeps
        // polling.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView t = feed.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_title);
            if (t != null && t.getText().toString().startsWith(title)) return feed.getChildAt(i);
        }
        return null;
    }

    @Test
    public void opensAPostFromTheFeed() throws Exception {
        MainActivity main = AppStart.start();
        final RecyclerView feed = main.findViewById(R.id.fragment_main_lst_feed);
        assertTrue(await(() -> feedRow(feed, "Why does ice float") != null));
        // Tapping the comment-count button is what starts the detail activity, and the next line
        // captures its intent.
        feedRow(feed, "Why does ice float").findViewById(R.id.activity_main_row_type_reddit_but_comment_count).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        ContentDetailActivity activity = loaded(Robolectric.buildActivity(ContentDetailActivity.class, detail).setup().get());

        assertEquals("Why does ice float while most solids sink in their liquids?", text(activity, R.id.activity_content_detail_title));
        assertEquals("/r/askscience", text(activity, R.id.activity_content_detail_source));
        assertEquals("alice 14 hr. ago", text(activity, R.id.activity_content_detail_author));
        assertEquals("620", text(activity, R.id.activity_content_detail_tv_score));

        // Position 1 holds the post's own SubmissionHolder, whose self text is spanned markup.
        Spanned self = (Spanned) ((ContentDetailAdapter.SubmissionHolder) row(activity, 1)).detailText.getText();
        assertEquals("Most materials are denser as solids. Why is water different?", self.toString().trim());
        // The first StyleSpan is taken to be the bold span, which must cover exactly the word
        // "denser".
        StyleSpan bold = self.getSpans(0, self.length(), StyleSpan.class)[0];
        assertEquals("denser", self.subSequence(self.getSpanStart(bold), self.getSpanEnd(bold)).toString());

        // The tree is in pre-order: each reply follows its parent at the parent's depth plus one.
        assertEquals(Arrays.asList("bob@1", "alice@2", "bob@3", "erin@4", "carol@2", "erin@1", "dave@2", "carol@1"), tree(activity));
        for (int i = 2; i < adapter(activity).getItemCount(); i++) {
            CommentViewHolder row = row(activity, i);
            // Each comment row draws one indent line per level below the top. A depth-1 row has
            // none and a depth-4 row has three.
            assertEquals(((CommentNode) adapter(activity).getItem(i)).getDepth() - 1, row.linesLayout.getChildCount());
        }
    }

    @Test
    public void changesTheSortAndRefreshes() throws Exception {
        final ContentDetailActivity activity = open("pics", "Sunrise over the harbour").get();
        assertEquals(Arrays.asList("dave@1", "carol@2", "erin@1"), tree(activity));
        ((Spinner) activity.findViewById(R.id.comment_toolbar_sp_sort)).setSelection(4, false);
        assertTrue(await(() -> tree(activity).equals(Arrays.asList("erin@1", "dave@1", "carol@2"))));

        // Another user comments on the post after it has loaded, so only the refresh below can
        // show it.
        post(user("bob"), "/api/comment", "api_type", "json", "thing_id", find("pics", "Sunrise").getFullName(), "text", "Lovely light.");
        menu(activity, R.id.menu_content_detail_action_refresh);
        // The new top-level comment is expected last under the chosen sort.
        assertTrue(await(() -> tree(activity).equals(Arrays.asList("erin@1", "dave@1", "carol@2", "bob@1"))));
    }

    @Test
    public void loadMoreInsertsTheRepliesUnderTheirParentInOrder() throws Exception {
        RedditClient bob = user("bob");
        Submission universe = find("askscience", "How do we know the age");
        // Element 1 of the comments response is the comment listing, and its first entry becomes
        // the root of the chain.
        String parent = new Listing<>(bob.execute(bob.request().path("/comments/" + universe.getId()).build()).getJson().get(1).get("data"),
                net.dean.jraw.models.Comment.class).get(0).getFullName();
        // Seven replies, one under the other, take the chain from depth 2 down to depth 8.
        for (int level = 2; level <= 8; level++) parent = reply(bob, parent, "level " + level);
        // Under the depth-8 comment go 9a with its two replies, then 9b and 9c, all at depths the
        // screen does not load at first.
        String nineA = reply(bob, parent, "9a");
        reply(bob, nineA, "10a");
        reply(bob, nineA, "10b");
        reply(bob, parent, "9b");
        reply(bob, parent, "9c");

        final ContentDetailActivity activity = open("askscience", "How do we know the age").get();
        // Only eight levels are shown, so the depth-9 replies are folded into one load-more row at
        // position 10, which is 2 plus 8.
        assertEquals(Arrays.asList("bob@1", "bob@2", "bob@3", "bob@4", "bob@5", "bob@6", "bob@7", "bob@8", "more"), tree(activity));
        ContentDetailAdapter.LoadMoreHolder more = row(activity, 10);
        more.loadMoreButton.performClick();
        // 15 rows means the load-more row at position 10 was replaced by the five loaded replies:
        // 2 + 8 + 5.
        assertTrue(await(() -> adapter(activity).getItemCount() == 15));
        List<String> loaded = new ArrayList<>();
        for (int i = 10; i < 15; i++) {
            CommentNode node = (CommentNode) adapter(activity).getItem(i);
            loaded.add(node.getComment().getBody() + "@" + node.getDepth());
        }
        // The loaded replies go under their parent in pre-order, with each reply's children right
        // after it.
        assertEquals(Arrays.asList("9a@9", "10a@10", "10b@10", "9b@9", "9c@9"), loaded);
    }

    static String reply(RedditClient client, String parent, String text) {
        // Returns the new comment's full name from the response's json.data.things[0], so it can
        // be the parent of the next reply.
        return post(client, "/api/comment", "api_type", "json", "thing_id", parent, "text", text)
                .get("json").get("data").get("things").get(0).get("data").get("name").asText();
    }

    @Test
    public void headerOpensTheGalleryTheLinkTheTitleTheSubredditAndTheAuthor() throws Exception {
        ContentDetailActivity activity = open("pics", "Sunrise over the harbour").get();
        // The thumbnail extra that open passed in is what the gallery is expected to receive.
        String thumb = activity.getIntent().getStringExtra(ContentDetailActivity.EXTRA_THUMB);
        final View photo = activity.findViewById(R.id.activity_content_detail_photo_container);
        // A positive height means the photo container is laid out and can take the click.
        assertTrue(await(() -> photo.getHeight() > 0));

        photo.performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery is given a one-item list holding just that thumbnail.
        assertEquals(Arrays.asList(thumb), gallery.getStringArrayListExtra("paths"));

        activity.findViewById(R.id.fab_button).performClick();
        // The floating button opens the post's link as a view intent.
        assertEquals("https://i.imgur.com/h4rb0ur.jpg", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.activity_content_detail_title).performClick();
        // Tapping the title shows the full title in a dialog.
        assertEquals("Sunrise over the harbour this morning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        activity.findViewById(R.id.activity_content_detail_source).performClick();
        // The source's dialog item 0 opens the subreddit in MainActivity through the toSub extra.
        pick(0);
        Intent sub = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("/r/pics", sub.getStringExtra("toSub"));
        activity.findViewById(R.id.activity_content_detail_author).performClick();
        // The author's dialog item 1 opens that user's profile through the authorextra extra.
        pick(1);
        Intent author = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("carol", author.getStringExtra("authorextra"));
    }

    @Test
    public void linkButtonWaitsForThePostAndAnAdultPostHidesTheImageItWasOpenedWith() throws Exception {
        Submission s = find("nightowls", "Empty streets");
        Activity app = Robolectric.buildActivity(Activity.class).get();
        GenericRedditOps.openDetail(app, s.getPermalink(), MediaProvider.GetMediaProvider(app, s).getThumbLarge(), s.getFullName(), null, null);
        // Only created, not started, so the post has not loaded yet.
        ActivityController<ContentDetailActivity> controller = Robolectric.buildActivity(ContentDetailActivity.class, shadowOf(app).getNextStartedActivity()).create();
        ContentDetailActivity activity = controller.get();
        activity.findViewById(R.id.fab_button).performClick();
        // Before the post loads, the link button starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Continues the same controller's lifecycle so that loading and binding go ahead.
        loaded(controller.start().postCreate(null).resume().visible().get());
        activity.findViewById(R.id.activity_content_detail_photo_container).performClick();
        // For an adult post, tapping the photo opens no gallery.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ImageView photo = activity.findViewById(R.id.activity_content_detail_photo);
        // The sleep lets background image work finish, and idling then runs the callbacks it
        // posted to the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The image the post was opened with is replaced by the nsfw drawable.
        assertEquals(R.drawable.nsfw, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void commentRowSelectsStepsToSiblingsCollapsesSharesAndOpensTheAuthor() throws Exception {
        final ContentDetailActivity activity = open("askscience", "Why does ice float").get();
        List<Integer> scrolls = recordScrolls(activity);
        // Position 9 is the last top-level comment, so the whole tree is laid out.
        assertTrue(await(() -> row(activity, 9) != null));
        // Positions 2 and 7 are the first and second top-level comments.
        CommentViewHolder bob = row(activity, 2), erin = row(activity, 7);
        bob.itemView.performClick();
        assertEquals(View.VISIBLE, bob.topLayout.getVisibility());
        assertEquals(View.VISIBLE, bob.bottomLayout.getVisibility());
        erin.itemView.performClick();
        // Selecting one row collapses the previously selected row, so at most one row shows its
        // controls.
        assertEquals(View.GONE, bob.topLayout.getVisibility());
        assertEquals(View.VISIBLE, erin.bottomLayout.getVisibility());

        bob.nextButton.performClick();
        erin.prevButton.performClick();
        ((CommentViewHolder) row(activity, 9)).nextButton.performClick();
        // Next from position 2 scrolls to its sibling at 7, and prev from 7 scrolls back to 2.
        // Next from the last top-level comment at 9 has no sibling and records nothing.
        assertEquals(Arrays.asList(7, 2), scrolls);

        erin.doneButton.performClick();
        assertEquals(View.GONE, erin.topLayout.getVisibility());
        assertEquals(View.GONE, erin.bottomLayout.getVisibility());
        erin.itemView.performClick();
        assertEquals(View.VISIBLE, erin.topLayout.getVisibility());

        bob.shareButton.performClick();
        // The share goes out as a chooser, and the actual share intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String id = ((CommentNode) adapter(activity).getItem(2)).getComment().getId();
        // The shared link is the site base, then the post permalink, then the comment id appended
        // directly.
        assertEquals("https://www.reddit.com" + activity.getIntent().getStringExtra(ContentDetailActivity.EXTRA_PERMALINK) + id, share.getStringExtra(Intent.EXTRA_TEXT));

        bob.moreButton.performClick();
        // Item 1 of the row's more dialog opens the comment author's profile.
        pick(1);
        assertEquals("bob", shadowOf(activity).getNextStartedActivity().getStringExtra("authorextra"));
    }

    @Test
    public void searchListsMatchesScrollsToThemAndBackCloses() throws Exception {
        final ContentDetailActivity activity = open("askscience", "Why does ice float").get();
        List<Integer> scrolls = recordScrolls(activity);
        final View panel = activity.findViewById(R.id.activity_content_detail_fl_search);
        search(activity, "molecules");
        // Waits for the fragment's view and for row 4, the second match, to be laid out.
        assertTrue(await(() -> searchPanel(activity) != null && searchPanel(activity).getView() != null && row(activity, 4) != null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView matches = searchPanel(activity).getView().findViewById(R.id.fragment_content_detail_search_lst_search);
        assertEquals(2, matches.getCount());
        // Each match item is the adapter position of a matching comment.
        assertEquals(Arrays.asList(2, 4), Arrays.asList(matches.getItemAtPosition(0), matches.getItemAtPosition(1)));
        matches.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(4), scrolls);
        // Choosing a match both scrolls to it and highlights the word in that row.
        assertTrue(highlighted(activity, 4));

        activity.onBackPressed();
        // Back closes the panel and clears the highlight, which needs a fresh bind of row 4.
        assertTrue(await(() -> searchPanel(activity) == null && row(activity, 4) != null && !highlighted(activity, 4)));
        assertEquals(View.GONE, panel.getVisibility());

        search(activity, "molecules");
        assertTrue(await(() -> searchPanel(activity) != null && highlighted(activity, 2)));
        search(activity, "");
        assertEquals(View.GONE, panel.getVisibility());
        // An empty query hides the panel yet leaves the earlier highlight in place.
        assertTrue(highlighted(activity, 2));
    }

    @Test
    public void liveThreadListsLoadsMoreCountsViewersAndTakesPushedUpdates() throws Exception {
        RedditClient bob = user("bob");
        // These 21 updates are posted before the screen opens, so they are part of the first page
        // it lists.
        for (int i = 1; i <= 21; i++) post(bob, "/api/live/" + LIVE + "/update", "api_type", "json", "body", "Tally " + i);
        ActivityController<ContentDetailActivity> controller = open("news", "Live: regional election results");
        final ContentDetailActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.liveCountContainer.getVisibility());
        // A viewer count of 1 is this screen's own socket. 26 rows are the first page plus a
        // trailing load-more row, newest first.
        assertTrue(await(() -> "1".equals(activity.liveCountView.getText().toString()) && updates(activity).size() == 26));
        assertEquals(R.drawable.circle_red, shadowOf(activity.liveCountIndicator.getDrawable()).getCreatedFromResId());
        assertEquals("Tally 21", updates(activity).get(0));
        assertEquals("more", updates(activity).get(25));

        // The load-more button sits inside the live row container, not in the comment list.
        liveRow(activity).findViewById(R.id.activity_content_detail_comment_more_but_load_more).performClick();
        assertTrue(await(() -> updates(activity).size() == 27));
        // The older update is inserted just above the load-more row, which stays last at index 26.
        assertEquals("Counting has started in all districts.", updates(activity).get(25));

        post(bob, "/api/live/" + LIVE + "/update", "api_type", "json", "body", "Final result: **declared**.");
        // The pushed update arrives over the socket and goes on top. Its markdown is rendered, so
        // the plain text has no asterisks.
        assertTrue(await(() -> updates(activity).get(0).equals("Final result: declared.")));

        controller.pause();
        // Pausing closes the socket: the site's viewer count drops to 0 and the count view shows
        // "off".
        assertTrue(await(() -> viewers() == 0 && activity.liveCountView.getText().toString().equals("off")));
        controller.resume();
        assertTrue(await(() -> viewers() == 1 && activity.liveCountView.getText().toString().equals("1")));

        // A socket that has ended is opened again on the next bind, which lists the first page afresh.
        adapter(activity).releaseLive();
        // Rebinding the post row at position 1 is what reopens the socket.
        adapter(activity).notifyItemChanged(1);
        assertTrue(await(() -> viewers() == 1 && updates(activity).size() == 26));
        assertEquals("Final result: declared.", updates(activity).get(0));
        controller.pause().stop().destroy();
        // Destroying the activity closes the socket for good.
        assertTrue(await(() -> viewers() == 0));
    }

    static ViewGroup liveRow(Activity activity) {
        // The post row's detailContainer holds the live update views.
        return ((ContentDetailAdapter.SubmissionHolder) row(activity, 1)).detailContainer;
    }

    /** The live rows' texts, "more" for the load-more row. */
    static List<String> updates(Activity activity) {
        List<String> out = new ArrayList<>();
        // Returns an empty list while the post row is unbound, so awaits keep polling instead of
        // throwing.
        if (row(activity, 1) == null) return out;
        ViewGroup list = liveRow(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.activity_content_detail_live_tv_detail);
            // A child with no detail text view is the load-more row.
            out.add(body == null ? "more" : body.getText().toString().trim());
        }
        return out;
    }

    static int viewers() {
        RedditClient client = new RedditClient(UserAgent.of("test"));
        // Reads the site's viewer count signed out from the thread's about data.
        return client.execute(client.request().path("/live/" + LIVE + "/about").build()).getJson().get("data").get("viewer_count").asInt();
    }
}
