/*
 * Signs in, opens the top feed, then submits eight new picture posts to the server through the
 * user's client. It then opens the slideshow from the main menu and swipes page by page, checking
 * that the pager starts with four pages and grows with posts fetched from the server. It also
 * checks that page 11 shows the last submitted post's title and image, and that tapping that title
 * starts the detail screen with the post's permalink. swipe and settle drive the pager with
 * synthetic touches and looper time, and slide and shown find a page's fragment by its pager tag
 * to read what its WebView loaded.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.HistoryActivityTest.next;
import static org.cylerix.dk.redfeed.HistoryActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The slideshow from the main menu, signed in as alice, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SlideshowTest extends TestSite {

    /** A finger swipe from right to left across the pager. */
    static void swipe(View pager) {
        // Every event shares t as its down time, and event times step 10 ms apart, so the pager
        // reads a short fast drag as a fling to the next page.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        // Each of the eight moves steps left by a tenth of the width: at i = 8 x is w * 0.1, where
        // the up event also lands 10 ms later.
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
    }

    /** Runs the pager's scroll animation to its end, which no drawn frames do here, and the pager's work after it. */
    static void settle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ViewPager.computeScroll first jumps to the scroller's end once the idled second has
        // passed, and the second call finds the scroller finished and completes the scroll.
        pager.computeScroll();
        pager.computeScroll();
        // Runs the work the completed scroll posts, such as the page change and populating
        // neighbouring pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView feed(MainActivity main, int position) {
        // Returns the feed list only once that position's fragment has a view, and null otherwise,
        // so an await can keep polling.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment && ((MainFragment) f).getPosition() == position && f.getView() != null)
                return f.getView().findViewById(R.id.fragment_main_lst_feed);
        return null;
    }

    private static View slide(InfiniteViewPagerActivity show, int position) {
        // Looks pages up under FragmentPagerAdapter's tag of pager id and item id, which here is
        // taken to be the position; the result is null before that page is made.
        Fragment f = show.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.activity_infinite_view_pager_pager + ":" + position);
        return f == null ? null : f.getView();
    }

    private static String shown(InfiniteViewPagerActivity show, int position) {
        View slide = slide(show, position);
        return slide == null ? null : shadowOf((WebView) slide.findViewById(R.id.fragment_webview_webview)).getLastLoadedUrl();
    }

    @Test
    public void showsPicturePostsOnePerPagePagesOnFromTheServerAndOpensThePost() throws Exception {
        MainActivity main = AppStart.start("alice", "alice-pass", null).get();
        ((ViewPager) main.findViewById(R.id.activity_main_pager)).setCurrentItem(MainActivity.SUBREDDIT.TOP.ordinal());
        assertTrue(await(() -> feed(main, 4) != null && feed(main, 4).getChildCount() > 0));
        // Posts the feed has not loaded: new ones, last in the top listing.
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        String last = null;
        // last keeps the URL from the final submit's response, the one for "Slide 7".
        for (int i = 0; i < 8; i++)
            last = client.execute(client.request().path("/api/submit").post(JrawUtils.mapOf("sr", "pics", "kind", "link",
                    "title", "Slide " + i, "url", "https://i.imgur.com/slide" + i + ".jpg")).build()).getJson().get("json").get("data").get("url").asText();

        shadowOf(main).clickMenuItem(R.id.menu_main_action_slideshow);
        InfiniteViewPagerActivity show = next(main, InfiniteViewPagerActivity.class);
        ViewPager pager = show.findViewById(R.id.activity_infinite_view_pager_pager);
        // Before any swipe the pager holds the feed's four loaded posts.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(await(() -> "https://i.imgur.com/h4rb0ur.jpg".equals(shown(show, 0))));
        // Page 10 pauses paging for an ad, which the free build does not get.
        for (int i = 1; i < 12; i++) {
            final int page = i;
            // Waits for the next page to exist before swiping to it, since pages past the loaded
            // ones arrive from the server in the background.
            assertTrue(await(() -> pager.getAdapter().getCount() > page));
            swipe(pager);
            settle(pager);
            assertEquals(page, pager.getCurrentItem());
        }
        // Twelve pages are the four feed posts plus the eight submitted ones, so the last, page
        // 11, is "Slide 7".
        assertEquals(12, pager.getAdapter().getCount());
        TextView title = slide(show, 11).findViewById(R.id.fragment_infinite_pager_tv_title);
        assertEquals("Slide 7", title.getText().toString());
        assertTrue(await(() -> "https://i.imgur.com/slide7.jpg".equals(shown(show, 11))));
        title.performClick();
        // The permalink is the part of last after the server's base URL, prefixed with "/".
        assertEquals("/" + last.substring(server.url().length()),
                started(show, ContentDetailActivity.class).getStringExtra(ContentDetailActivity.EXTRA_PERMALINK));
    }
}
