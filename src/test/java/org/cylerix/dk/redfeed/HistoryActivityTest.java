/*
 * Drives the history screen in Robolectric through two routes. The first test opens posts from the
 * main feed, two while recording and one after switching off the record, then checks that history
 * lists only the recorded two, newest first. It then reopens one of them, deletes a row and clears
 * the rest. The second test writes two entries straight into the shared history store, one of them
 * pointing at a picture from a local socket thread that a latch holds back. It checks that a
 * recycled row keeps its resource thumbnail when that late picture finally lands. The static
 * helpers poll through AppStart.await, so each check waits for asynchronous loading instead of
 * assuming it is done.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.cylerix.dk.redfeed.adapter.HistoryAdapter;
import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** History from the main menu: posts opened from the feed, newest first, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends TestSite {

    /** The feed rows of the first page, once loaded. */
    static List<SubmissionViewHolder> rows(Activity main) throws Exception {
        // Only holders of type SubmissionViewHolder count, so rows of any other holder type in the
        // feed are skipped.
        final RecyclerView list = main.findViewById(R.id.fragment_main_lst_feed);
        final List<SubmissionViewHolder> rows = new ArrayList<>();
        await(() -> {
            // The await lambda may run many times, so the list is rebuilt on each poll; without
            // the clear, repeated polls would add duplicate holders.
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildViewHolder(list.getChildAt(i)) instanceof SubmissionViewHolder)
                    rows.add((SubmissionViewHolder) list.getChildViewHolder(list.getChildAt(i)));
            // More than two rows are needed because callers index rows 0, 1 and 2.
            return rows.size() > 2;
        });
        return rows;
    }

    /** The intent of the activity started last from this one, which must be of the given class. */
    static Intent started(Activity from, Class<?> type) throws Exception {
        // Peeking first waits without consuming the intent; the next line then removes it, so a
        // later call sees the following start.
        assertTrue(await(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Only the component class name is compared, so the target activity must match exactly and
        // not just share a base class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // The started intent is replayed into a new activity driven through its whole setup
        // lifecycle, standing for the screen the user would land on.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    private static String title(RecyclerView list, int position) {
        // The cast assumes the holder at that position is laid out; a position that is not on
        // screen gives null and fails here.
        return ((HistoryAdapter.HistoryViewHolder) list.findViewHolderForAdapterPosition(position)).titleView.getText().toString();
    }

    @Test
    public void opensPostsNewestFirstDeletesClearsAndGoesOffTheRecord() throws Exception {
        MainActivity main = AppStart.start();
        List<SubmissionViewHolder> rows = rows(main);
        // Titles and the permalink are captured before any clicks, because history is expected to
        // echo exactly these values.
        String first = rows.get(0).submission.getTitle(), second = rows.get(1).submission.getTitle();
        String secondLink = rows.get(1).submission.getPermalink();
        rows.get(0).commentsButton.performClick();
        rows.get(1).commentsButton.performClick();
        // Each comments click queued a started activity; draining both keeps the later started()
        // call from seeing these.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).getNextStartedActivity();
        // Entering off-the-record mode before the third click means that post must not be saved to
        // history.
        shadowOf(main).clickMenuItem(R.id.menu_main_action_off_record);
        rows.get(2).commentsButton.performClick();
        // Drained for the same reason, so the next started intent is the history screen.
        shadowOf(main).getNextStartedActivity();

        shadowOf(main).clickMenuItem(R.id.menu_main_action_history);
        HistoryActivity history = next(main, HistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.activity_filter_lst_feed);
        // Two children, not three: the post opened off the record is absent.
        assertEquals(2, list.getChildCount());
        // Newest first: the second post was opened last, so it sits at position 0.
        assertEquals(second, title(list, 0));
        assertEquals(first, title(list, 1));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a history row opens the detail screen for that entry's permalink, here the
        // second post's.
        assertEquals(secondLink,
                started(history, ContentDetailActivity.class).getStringExtra(ContentDetailActivity.EXTRA_PERMALINK));

        ((HistoryAdapter.HistoryViewHolder) list.findViewHolderForAdapterPosition(0)).deleteButton.performClick();
        // Removal is not immediate, so the test waits for the count to drop to one; the first post
        // then moves up to position 0.
        await(() -> list.getChildCount() == 1);
        assertEquals(first, title(list, 0));

        shadowOf(history).clickMenuItem(R.id.menu_history_action_clear);
        // Clearing empties the list; the follow-up assert makes the result explicit even if the
        // wait timed out.
        await(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
    }

    /**
     * Builds a history entry whose id and title are equal, so the row title identifies it. The
     * date is fixed, and reserved1 carries a drawable resource or null.
     */
    private static CommonData entry(String id, String image, Integer resource) {
        CommonData entry = new CommonData();
        entry.id = entry.title = id;
        entry.date = "0";
        entry.image = image;
        entry.reserved1 = resource;
        return entry;
    }

    @Test
    public void aRowWithAResourceThumbnailKeepsItWhenAnEarlierRowsPictureArrivesLate() throws Exception {
        AppStart.start();
        // A 4x4 PNG encoded in memory serves as the response body; its byte count fills
        // Content-Length.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The latch keeps the server from answering until the test has rebound the row, which
        // forces the picture to arrive late.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back when the picture URL is built.
        try (ServerSocket site = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket socket = site.accept()) {
                    answer.await();
                    OutputStream out = socket.getOutputStream();
                    // The request is never read; a minimal HTTP/1.0 reply with a length header is
                    // enough for the client to take the whole body.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
                    out.write(png.toByteArray());
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            server.start();
            String picture = "http://127.0.0.1:" + site.getLocalPort() + "/late.png";
            // The video entry carries a resource and no image URL; the photo entry has only the
            // URL.
            Defaults.getExistingInstance().getHistory().put("video", entry("video", null, R.drawable.nsfw));
            Defaults.getExistingInstance().getHistory().put("photo", entry("photo", picture, null));
            try {
                HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
                RecyclerView list = history.findViewById(R.id.activity_filter_lst_feed);
                HistoryAdapter.HistoryViewHolder row = (HistoryAdapter.HistoryViewHolder) list.findViewHolderForAdapterPosition(0);
                // The photo entry, stored last, shows at position 0, so its picture load starts
                // for this holder.
                assertEquals("photo", row.titleView.getText().toString());
                // Deleting the first row binds its holder to the row below while its picture still loads.
                row.deleteButton.performClick();
                assertTrue(await(() -> list.getChildCount() == 1));
                // The same holder object now shows the video entry, proving it was rebound and not
                // replaced.
                assertEquals("video", row.titleView.getText().toString());
                // The drawable bound from the resource is remembered so it can be compared by
                // identity after the late load.
                Drawable shown = row.thumbnail.getDrawable();
                answer.countDown();
                // The join is capped at five seconds so a stuck socket cannot hang the test.
                server.join(5000);
                // Waits until no thread is still running a frame of a class named
                // LoadAndDisplayImageTask, so the late picture has been fully handled off the main
                // thread.
                assertTrue(await(() -> Thread.getAllStackTraces().values().stream()
                        .noneMatch(frames -> Arrays.stream(frames).anyMatch(f -> f.getClassName().endsWith("LoadAndDisplayImageTask")))));
                // Any display step posted to the main thread runs here; without it, the check
                // could pass before a wrong picture was applied.
                shadowOf(Looper.getMainLooper()).idle();
                assertSame(shown, row.thumbnail.getDrawable());
            } finally {
                // The history store belongs to a shared instance, so the seeded entries are
                // removed even when an assert fails, keeping other tests unaffected.
                Defaults.getExistingInstance().clearHistory();
            }
        }
    }
}
