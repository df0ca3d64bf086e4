/*
 * Tests the main screen's feed pages (paging, pull to refresh and sort tabs) by comparing what the
 * app shows with what the server lists. One JRAW client, signed in once before all tests, submits
 * posts; a second client that never signs in reads listings as a visitor. posts reads the
 * adapter's contributions rather than views on screen, so loaded items count even when they are
 * off screen.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.MainActivityTest.feed;
import static org.cylerix.dk.redfeed.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/** The feed pages of the main screen: paging, pull to refresh and the sort tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends TestSite {
    /**
     * Logged in by signIn before any test, used only to submit posts.
     */
    private static final RedditClient site = new RedditClient(UserAgent.of("test"));
    /**
     * Never logged in, so its listings match what a visitor sees.
     */
    private static final RedditClient anonymous = new RedditClient(UserAgent.of("test"));

    @BeforeClass
    public static void signIn() throws Exception {
        site.login(new Credentials("alice", "alice-pass"));
    }

    /** The titles the server lists at path for a visitor, all on one page. */
    private static List<String> listed(String path) {
        List<String> titles = new ArrayList<>();
        // A limit of 100 puts the whole listing on one page; the titles come from
        // data.children[].data.title.
        JsonNode listing = anonymous.execute(anonymous.request().path(path).query("limit", "100").build()).getJson();
        for (JsonNode child : listing.get("data").get("children")) {
            titles.add(child.get("data").get("title").asText());
        }
        return titles;
    }

    private static void submit(String title) {
        // Posts a self post with empty text to the news subreddit, so it appears in the front page
        // listings.
        site.execute(site.request().path("/api/submit").post(JrawUtils.mapOf("sr", "news", "kind", "self", "title", title, "text", "")).build());
    }

    /** The titles of the posts the feed shown holds. */
    private static List<String> posts(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (PublicContribution item : ((MainFeedAdapter) feed(main).getAdapter()).getContributions()) {
            if (item instanceof Submission) {
                titles.add(((Submission) item).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Twenty-six posts go beyond a first page of 25, so at least a second page must exist.
        for (int i = 0; i < 26; i++) {
            submit("Paging post " + i);
        }
        // The expected total is read from the server after submitting, so the test does not depend
        // on how many posts were seeded.
        final int all = listed("/hot").size();

        final MainActivity main = AppStart.start();
        // The first load holds exactly one page of 25 posts.
        assertTrue(await(() -> feed(main) != null && posts(main).size() == 25));

        final RecyclerView list = feed(main);
        // Scrolling to the last item is what asks for the next page; the test waits until the
        // adapter holds every listed post.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(await(() -> posts(main).size() == all));
    }

    @Test
    public void pullingDownReloadsTheFeed() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(await(() -> feed(main) != null && feed(main).getChildCount() > 2));
        submit("Posted while reading");
        // The new post must be absent before the refresh, or the later check would prove nothing.
        assertFalse(posts(main).contains("Posted while reading"));

        // Robolectric draws no frames, so the spinner never ends its animation and calls the listener: call it here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.fragment_main_swipe_refresh_lst_feed))).onRefresh();
        assertTrue(await(() -> posts(main).contains("Posted while reading")));
    }

    @Test
    public void eachSortTabShowsItsOrder() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(await(() -> feed(main) != null && feed(main).getChildCount() > 2));
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) main.findViewById(R.id.activity_main_tabs)).getChildAt(0);
        // Tab indexes 1 and 4 are the New and Top sort tabs; their first three shown titles must
        // match, as prefixes, the first three titles the server lists for the same sort.
        for (int tab : new int[]{1, 4}) {
            final List<String> order = listed(tab == 1 ? "/new" : "/top").subList(0, 3);
            tabs.getChildAt(tab).performClick();
            assertTrue(await(() -> {
                List<String> shown = texts(main, R.id.activity_main_row_type_reddit_tv_title);
                return shown.size() > 3 && shown.get(0).startsWith(order.get(0)) && shown.get(1).startsWith(order.get(1)) && shown.get(2).startsWith(order.get(2));
            }));
        }
    }
}
