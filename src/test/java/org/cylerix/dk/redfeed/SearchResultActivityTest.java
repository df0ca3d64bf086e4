/*
 * Drives the search screen end to end. Each test types a query into the main screen's search box
 * or the left drawer, then takes the Intent the main activity queued and builds
 * SearchResultActivity from it by hand. The helpers read the result list, tap its rows, and hand
 * the finished screen's result back so that feedShows can poll the main feed. Results load in the
 * background, so every check polls through AppStart.await. A search must be submitted before open
 * is called, and each open consumes the started Intent it returns, so a later open only sees
 * activities started after it.
 */
package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;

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

/** Search from the feed's box and from the left drawer, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest extends TestSite {

    /**
     * Returns the MainFragment whose page position equals the pager's current item; the fragment
     * manager also holds neighbouring pages. Returns null until the current page's fragment has
     * been attached.
     */
    static MainFragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment && ((MainFragment) f).getPosition() == main.getPager().getCurrentItem()) return (MainFragment) f;
        return null;
    }

    /** The text each row of the list shows: a post's title, a subreddit's path, a bar's title or "more". */
    static List<String> rows(RecyclerView list) {
        // Reads every adapter position, not only the laid-out ones, so rows far below the visible
        // area are included without scrolling.
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so the text comes straight
            // from the adapter's bind step rather than from views on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // The three title ids are tried in turn: post row, subreddit row, then title bar. A
            // row with none of them, such as the paging footer, is recorded as "more".
            TextView t = row.findViewById(R.id.activity_main_row_type_reddit_tv_title);
            if (t == null) t = row.findViewById(R.id.activity_search_result_row_subreddit_tv_subreddit);
            if (t == null) t = row.findViewById(R.id.activity_search_result_row_title_bar_tv_title);
            out.add(t == null ? "more" : t.getText().toString());
        }
        return out;
    }

    static void assertRows(SearchResultActivity search, String... expected) throws Exception {
        // The wait's outcome is ignored and the list is compared again, so a timeout fails with
        // the expected and actual rows side by side rather than a bare false.
        AppStart.await(() -> rows(list(search)).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(list(search)));
    }

    static RecyclerView list(SearchResultActivity search) {
        return search.findViewById(R.id.activity_search_result_lst_feed);
    }

    /** Scrolls the row into view and clicks the view in it. */
    static void click(SearchResultActivity search, int position, int viewId) throws Exception {
        // Rows only get a view holder once they are laid out. Scrolling first and then waiting for
        // the holder lets positions beyond the screen be clicked; a missing viewId in that row
        // throws a NullPointerException.
        RecyclerView list = list(search);
        list.scrollToPosition(position);
        assertTrue(AppStart.await(() -> list.findViewHolderForAdapterPosition(position) != null));
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that includes root itself and returns the first match in child order,
        // or null. It finds views such as the dialog's checkbox by class when no id is at hand.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void submit(MainActivity main, String query) {
        SearchView box = (SearchView) main.getToolbar().getMenu().findItem(R.id.menu_main_action_search).getActionView();
        // The SearchView is expanded before the query is set. Passing true submits it, so the
        // query listener runs as if the user had pressed search.
        box.setIconified(false);
        box.setQuery(query, true);
    }

    static SearchResultActivity searchFromBox(MainActivity main, String query) throws Exception {
        // A plain search starts the search screen straight away, so open can wait for the started
        // Intent with no dialog step.
        submit(main, query);
        return open(main);
    }

    /** Searches from the box, ticking "search in" the subreddit shown. */
    static SearchResultActivity searchInTheSubreddit(MainActivity main, String query) throws Exception {
        // Here the submit shows a dialog instead of starting the screen. The first checkbox in it
        // is ticked and the positive button pressed, and only then is an activity started.
        submit(main, query);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return open(main);
    }

    static SearchResultActivity open(Activity from) throws Exception {
        // getNextStartedActivity removes the Intent it returns, so two opens in a row need two
        // started activities. setup() runs create, start and resume so the list is live.
        assertTrue(AppStart.await(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(SearchResultActivity.class, started).setup().get();
    }

    /** Hands the search screen's result back to the screen that started it. */
    static void returnResult(Activity from, SearchResultActivity search) {
        // The screen must already have called finish with its result. The Intent that started it,
        // its result code and its result data are passed to the starting activity's
        // onActivityResult.
        assertTrue(search.isFinishing());
        shadowOf(from).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    static boolean feedShows(MainActivity main, String title) throws Exception {
        // Only laid-out feed rows are checked, and titles match by prefix, so "Updates" matches
        // "Updates (self.redfeed)".
        return AppStart.await(() -> {
            MainFragment f = shown(main);
            if (f == null || f.getView() == null) return false;
            RecyclerView feed = f.getView().findViewById(R.id.fragment_main_lst_feed);
            for (int i = 0; i < feed.getChildCount(); i++) {
                TextView t = feed.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_title);
                if (t != null && t.getText().toString().startsWith(title)) return true;
            }
            return false;
        });
    }

    /**
     * Post titles as the rows show them, with the domain in parentheses, in the order the default
     * search returns them.
     */
    static final String LIVE = "Live: regional election results (self.news)",
            LANES = "City council approves new cycle lanes for the centre (example.org)",
            LIBRARY = "Library extends opening hours over winter (example.org)";

    @Test
    public void searchesFromTheFeedBoxAndReordersThePosts() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(AppStart.await(() -> shown(main) != null));
        SearchResultActivity search = searchFromBox(main, "news");
        // Two title bars, each followed by its results and a "more" footer: positions 0 to 3 are
        // subreddits, 4 to 8 are posts.
        assertRows(search, "Subreddits", "/r/news/", "/r/redfeed/", "more", "Posts", LIVE, LANES, LIBRARY, "more");
        // Each range the list is told of lies within the rows held.
        RecyclerView.Adapter adapter = list(search).getAdapter();
        // When a notice arrives the adapter already holds the new rows, so any start + count above
        // getItemCount means a range outside the data. For example, 3 rows inserted at 2 with only
        // 4 rows held reads "2+3 of 4".
        List<String> outside = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) {
                if (start + count > adapter.getItemCount()) outside.add(start + "+" + count + " of " + adapter.getItemCount());
            }
        });
        // Position 8 is the posts' "more" footer. Pressing it replaces the mixed list with posts
        // only, without bars or footers.
        click(search, 8, R.id.activity_search_result_row_more_but_more);
        assertRows(search, LIVE, LANES, LIBRARY);
        assertEquals(new ArrayList<String>(), outside);
        ((Spinner) search.findViewById(R.id.search_toolbar_sp_sort)).setSelection(1, false);
        // Choosing sort entry 1 with no animation starts a new query, and the rows are reordered
        // as the server returns them.
        assertRows(search, LANES, LIVE, LIBRARY);
        ((Spinner) search.findViewById(R.id.search_toolbar_sp_time)).setSelection(2, false);
        // Time entry 2 narrows the range, and the library post drops out.
        assertRows(search, LANES, LIVE);
    }

    @Test
    public void opensASubredditResultThenSearchesOnlyInIt() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(AppStart.await(() -> shown(main) != null));
        SearchResultActivity search = searchFromBox(main, "news");
        assertRows(search, "Subreddits", "/r/news/", "/r/redfeed/", "more", "Posts", LIVE, LANES, LIBRARY, "more");
        // Position 3 is the subreddits' "more" footer. After it, only subreddit rows remain and
        // the sort spinner is hidden, since sorting applies to posts.
        click(search, 3, R.id.activity_search_result_row_more_but_more);
        assertRows(search, "/r/news/", "/r/redfeed/");
        assertEquals(View.GONE, search.findViewById(R.id.search_toolbar_sp_sort).getVisibility());
        // Tapping the name at position 1, /r/redfeed/, finishes the search with a result. The main
        // screen then loads that subreddit, whose feed has a post titled "Updates".
        click(search, 1, R.id.activity_search_result_row_subreddit_tv_subreddit);
        returnResult(main, search);
        assertTrue(feedShows(main, "Updates"));

        // The box now searches with "search in" ticked for /r/redfeed/, so only that subreddit's
        // posts are listed, while the subreddit results still span the site.
        assertRows(searchInTheSubreddit(main, "the"), "Subreddits", "/r/askscience/", "/r/reddit.com/", "/r/redfeed/", "more", "Posts",
                "Feature request: dark theme for the widget (self.redfeed)", "Updates (self.redfeed)", "more");
    }

    @Test
    public void subredditPagingStopsAfterTheLastPage() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(AppStart.await(() -> shown(main) != null));
        SearchResultActivity search = searchFromBox(main, "a");
        // For the query "a", position 4 must be the subreddits' footer, which puts three subreddit
        // rows between the bar and the footer.
        assertTrue(AppStart.await(() -> rows(list(search)).size() > 5 && rows(list(search)).get(4).equals("more")));
        click(search, 4, R.id.activity_search_result_row_more_but_more);
        // After paging on from the footer, six subreddit rows are shown. Waiting for laid-out
        // children too makes the following scroll land on real rows.
        assertTrue(AppStart.await(() -> list(search).getChildCount() > 0 && rows(list(search)).size() == 6));
        // A large scroll reaches the end of the list and asks for the next page, and the small
        // loading frame shows at once.
        list(search).scrollBy(0, 10000);
        assertEquals(View.VISIBLE, search.findViewById(R.id.small_loading_frame).getVisibility());
        assertTrue(AppStart.await(() -> search.findViewById(R.id.small_loading_frame).getVisibility() == View.GONE));
        // Lets the page request and any follow-up background work finish before the list is
        // scrolled again.
        awaitBackgroundWork();
        // The page after the last one was empty: scrolling on asks for no further page.
        list(search).scrollBy(0, -50);
        assertEquals(View.GONE, search.findViewById(R.id.small_loading_frame).getVisibility());
        // The empty last page added no rows, so the count stays at six.
        assertEquals(6, rows(list(search)).size());
    }

    @Test
    public void signedInSubscribesAndPagesOn() throws Exception {
        final MainActivity main = AppStart.start("alice", "alice-pass", null).get();
        assertTrue(AppStart.await(() -> Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT) && shown(main) != null));
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        // Twenty-seven self posts with the same leading word are created through the signed-in
        // JRAW client, enough to need more than one page of posts.
        for (int i = 0; i < 27; i++) {
            client.execute(client.request().path("/api/submit").post(JrawUtils.mapOf("kind", "self", "sr", "redfeed", "title", "zebra " + i, "text", "", "api_type", "json")).build());
        }
        SearchResultActivity search = searchFromBox(main, "zebra");
        // The waits compare row counts only, since the titles are generated. The last row,
        // position 25, is the posts' footer.
        assertTrue(AppStart.await(() -> rows(list(search)).size() == 26));
        click(search, 25, R.id.activity_search_result_row_more_but_more);
        // After the footer, the list holds the first page of posts only: 25 rows.
        assertTrue(AppStart.await(() -> rows(list(search)).size() == 25));
        // Scrolling to the last loaded row fetches the following page, which brings the list to
        // all 27 posts.
        list(search).scrollToPosition(24);
        assertTrue(AppStart.await(() -> rows(list(search)).size() == 27));

        // No subreddit is named like the query: the subreddits' page ends loading, empty.
        SearchResultActivity none = searchFromBox(main, "zebra");
        assertTrue(AppStart.await(() -> rows(list(none)).size() == 26));
        // Position 1 is the subreddits' footer, because no subreddit rows precede it.
        click(none, 1, R.id.activity_search_result_row_more_but_more);
        assertTrue(AppStart.await(() -> none.findViewById(R.id.loading_frame).getVisibility() == View.GONE));
        // The list ends empty with no rows, not even bars or footers.
        assertRows(none);

        SearchResultActivity subs = searchFromBox(main, "news");
        assertRows(subs, "Subreddits", "/r/news/", "/r/redfeed/", "more", "Posts", LIVE, LANES, LIBRARY, "more");
        click(subs, 3, R.id.activity_search_result_row_more_but_more);
        assertRows(subs, "/r/news/", "/r/redfeed/");
        // Position 0 is /r/news/, whose subscribe button sends the request.
        click(subs, 0, R.id.activity_search_result_row_subreddit_but_subscribe);
        String unsubscribe = subs.getString(R.string.unsubscribe);
        // Waits both for the button text to flip to "unsubscribe" and for a snackbar to appear, so
        // the message check after it cannot race the request.
        assertTrue(AppStart.await(() -> unsubscribe.equals(((TextView) list(subs).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.activity_search_result_row_subreddit_but_subscribe)).getText().toString())
                && subs.findViewById(android.support.design.R.id.snackbar_text) != null));
        assertEquals(subs.getString(R.string.subscribed), ((TextView) subs.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The subscription is confirmed on the server through the subscriber listing, not only in
        // the UI.
        JsonNode mine = client.execute(client.request().path("/subreddits/mine/subscriber").build()).getJson();
        assertTrue(mine.toString(), mine.toString().contains("\"display_name\":\"news\""));
        // Subscribing changes the button in place and leaves the rows as they were.
        assertRows(subs, "/r/news/", "/r/redfeed/");
    }

    @Test
    public void searchesSubredditsFromTheDrawersLastRowAndShowsNoResultsAsAnEmptyList() throws Exception {
        final MainActivity main = AppStart.start();
        EditText filter = main.findViewById(R.id.fragment_drawer_et_search);
        ListView drawer = main.findViewById(R.id.fragment_drawer_lst_subreddit);
        // The drawer must have loaded its subreddit rows before filtering, or the last index would
        // point at the wrong row.
        assertTrue(AppStart.await(() -> drawer.getAdapter().getCount() > 5));
        filter.setText("redfeed");
        int last = drawer.getAdapter().getCount() - 1;
        // The row view is built fresh from the adapter because performItemClick only needs some
        // view, and the last position after filtering starts a subreddit search for the typed
        // text.
        drawer.performItemClick(drawer.getAdapter().getView(last, null, drawer), last, last);
        SearchResultActivity search = open(main);
        // A subreddit search from the drawer lists subreddit rows only, without bars or footers.
        assertRows(search, "/r/redfeed/");
        click(search, 0, R.id.activity_search_result_row_subreddit_tv_subreddit);
        returnResult(main, search);
        assertTrue(feedShows(main, "Updates"));

        filter.setText("nothing like this");
        // With a filter nothing matches, position 0 starts the search.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        SearchResultActivity none = open(main);
        assertTrue(AppStart.await(() -> none.findViewById(R.id.loading_frame).getVisibility() == View.GONE));
        assertRows(none);
        // Finding nothing shows an empty list, with no error snackbar.
        assertEquals(null, none.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void searchesInASubredditTheSiteDoesNotKnowAndShowsNoResults() throws Exception {
        Bundle extras = new Bundle();
        // The "toSub" extra starts the main screen on a subreddit the server does not know.
        extras.putString("toSub", "/r/nosuchplace");
        final MainActivity main = AppStart.start(null, null, extras).get();
        assertTrue(AppStart.await(() -> shown(main) != null && shown(main).getView() != null));
        SearchResultActivity search = searchInTheSubreddit(main, "the");
        // Searching in that subreddit yields both bars and both footers but no result rows, and
        // loading ends instead of hanging.
        assertRows(search, "Subreddits", "more", "Posts", "more");
        assertEquals(View.GONE, search.findViewById(R.id.loading_frame).getVisibility());
    }

    @Test
    public void searchesInASubredditOpenedByTypingItsName() throws Exception {
        final MainActivity main = AppStart.start();
        EditText name = main.findViewById(R.id.fragment_drawer_et_search);
        name.setText("news");
        // The IME "go" action on the drawer's field opens the subreddit by name, without a search
        // screen. The wait covers both the toolbar title and the feed contents.
        name.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(AppStart.await(() -> "News".equals(String.valueOf(main.getToolbar().getTitle()))) && feedShows(main, "Live: regional"));
        // Searching inside /r/news/ lists two posts in an order that differs from the site-wide
        // search.
        assertRows(searchInTheSubreddit(main, "the"), "Subreddits", "/r/askscience/", "/r/reddit.com/", "/r/redfeed/", "more", "Posts", LANES, LIVE, "more");
    }
}
