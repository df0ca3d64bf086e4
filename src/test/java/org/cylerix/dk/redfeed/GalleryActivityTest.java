/*
 * Robolectric tests cover GalleryActivity and FullScreenImageActivity. The first posts an album
 * link, opens it from the feed through the detail screen, taps into the grid, opens a picture full
 * screen, swipes to the next one and closes. While this class runs, the JVM's HTTP proxy
 * properties point at the test site, so the album page is fetched there. Two more tests build the
 * activities directly from a fixed list of three picture paths. One checks that recreating each
 * activity keeps one fragment and the current page. The other checks that an album page which
 * answers while the grid is stopped still ends with the given pictures shown when the grid comes
 * back.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.HistoryActivityTest.next;
import static org.cylerix.dk.redfeed.HistoryActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;

import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.free.R;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;


/** A post's picture album: grid, full screen, swiping; the album's page comes from the stand-in server as a proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class GalleryActivityTest extends TestSite {
    @BeforeClass
    public static void proxyThroughTheSite() throws Exception {
        // These system properties apply to the whole JVM, which is why noProxy clears them after
        // the class.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(server.url()).getPort()));
    }

    @AfterClass
    public static void noProxy() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void opensThePostsPicturesInAGridThenFullScreenAndSwipesBetweenThem() throws Exception {
        RedditClient alice = new RedditClient(UserAgent.of("test"));
        alice.login(new Credentials("alice", "alice-pass"));
        // Posting the album link makes it appear in the feed that the test opens next.
        alice.execute(alice.request().path("/api/submit").post(JrawUtils.mapOf("sr", "pics", "kind", "link",
                "title", "Harbour album", "url", "http://imgur.com/a/harbour")).build());

        MainActivity main = AppStart.start();
        for (SubmissionViewHolder row : rows(main))
            if (row.submission.getTitle().equals("Harbour album")) row.commentsButton.performClick();
        ContentDetailActivity detail = next(main, ContentDetailActivity.class);
        assertTrue(await(() -> "Harbour album".equals(((TextView) detail.findViewById(R.id.activity_content_detail_title)).getText().toString())));
        detail.findViewById(R.id.activity_content_detail_photo_container).performClick();

        GalleryActivity gallery = next(detail, GalleryActivity.class);
        // The album page lists three pictures once it has been fetched through the proxy.
        assertTrue(await(() -> gallery.findViewById(R.id.grid_view) != null && ((GridView) gallery.findViewById(R.id.grid_view)).getCount() == 3));
        GridView grid = gallery.findViewById(R.id.grid_view);
        // Tapping the second cell should open full screen at index 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        FullScreenImageActivity full = next(gallery, FullScreenImageActivity.class);
        // The full-screen view receives every picture path, not just the tapped one.
        assertEquals(Arrays.asList("http://i.imgur.com/harbour1.jpg", "http://i.imgur.com/harbour2.jpg", "http://i.imgur.com/harbour3.jpg"),
                full.getIntent().getStringArrayListExtra("paths"));
        ViewPager pager = full.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        SlideshowTest.swipe(pager);
        SlideshowTest.settle(pager);
        // One swipe moves from page 1 to page 2.
        assertEquals(2, pager.getCurrentItem());
        pager.getChildAt(0).findViewById(R.id.btnClose).performClick();
        // The close button on the current page finishes the full-screen activity.
        assertTrue(full.isFinishing());
    }

    private static final ArrayList<String> PICTURES = new ArrayList<>(Arrays.asList(
            "http://i.imgur.com/harbour1.jpg", "http://i.imgur.com/harbour2.jpg", "http://i.imgur.com/harbour3.jpg"));

    @Test
    public void rotatingTheGridAndTheFullScreenViewKeepsOneOfEachOnItsPage() throws Exception {
        AppStart.start();
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putStringArrayListExtra("paths", PICTURES)).setup();
        gallery.recreate();
        // Recreating must restore the grid fragment rather than add a second one.
        assertEquals(1, gallery.get().getSupportFragmentManager().getFragments().size());
        assertEquals(3, ((GridView) gallery.get().findViewById(R.id.grid_view)).getCount());

        ActivityController<FullScreenImageActivity> full = Robolectric.buildActivity(FullScreenImageActivity.class,
                new Intent().putStringArrayListExtra("paths", PICTURES).putExtra("position", 1)).setup();
        ((ViewPager) full.get().findViewById(R.id.pager)).setCurrentItem(2);
        full.recreate();
        assertEquals(1, full.get().getSupportFragmentManager().getFragments().size());
        ViewPager pager = full.get().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void anAlbumPageThatAnswersWhileTheGridIsStoppedShowsThePicturesWhenItComesBack() throws Exception {
        AppStart.start();
        // Port 0 gives a free local port, and the socket accepts no connection until asked, so the
        // page fetch stays pending.
        try (ServerSocket page = new ServerSocket(0)) {
            ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent()
                    .putStringArrayListExtra("paths", PICTURES).putExtra("url", "http://127.0.0.1:" + page.getLocalPort() + "/")).setup();
            // The grid is stopped while the fetch is still waiting.
            gallery.pause().stop();
            // The page answers only now, with nothing: the grid falls back to the given pictures.
            page.accept().close();
            page.close();
            // Waits for the failed fetch to finish in the background before the grid is started
            // again.
            awaitBackgroundWork();
            gallery.start().resume();
            // With no pictures from the page, the grid shows the three paths it was given.
            assertTrue(await(() -> gallery.get().findViewById(R.id.grid_view) != null && ((GridView) gallery.get().findViewById(R.id.grid_view)).getCount() == 3));
        }
    }
}
