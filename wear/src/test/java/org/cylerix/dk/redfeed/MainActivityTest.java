/*
 * Robolectric tests that drive the watch's MainActivity against FakePhone, a listener service that
 * plays the phone. Before each test the watch's listener service and FakePhone are created and the
 * "phone" node is connected. Replies are queued with reply() before the activity starts, and
 * FakePhone spends one per page request, oldest first. Answers reach the views through
 * runOnUiThread, so assertions go through waitFor, which polls while draining the main looper.
 */
package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cylerix.dk.redfeed.data.WearMainResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Stands for the phone's end (in the phone app): records what the watch sends, answers page requests in turn. */
    public static class FakePhone extends WearableListenerService {
        /**
         * Static, because Robolectric creates the service instance and tests reach these lists
         * through the class; copy-on-write lists let tests iterate while the handler appends.
         */
        static final List<String> heard = new CopyOnWriteArrayList<>();
        static final List<String[]> replies = new CopyOnWriteArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent event) {
            // Both paths are the phone's own replies. Skipping them keeps heard to what the watch
            // sent, which the exact list comparison in the first test relies on.
            if (event.getPath().equals("redfeed/main/response") || event.getPath().equals("redfeed/main/nonet")) return;
            heard.add(event.getPath() + " " + (event.getData() == null ? null : new String(event.getData(), UTF8)));
            // Only page requests spend a queued reply; any other path, or a page request with
            // nothing queued, is recorded but gets no answer.
            if (event.getPath().equals("redfeed/main") && !replies.isEmpty()) {
                String[] reply = replies.remove(0);
                // A null second element sends a message with no data, as the no-network test
                // needs.
                new WearConnector(this, "phone").sendMessage(reply[0], reply[1] == null ? null : reply[1].getBytes(UTF8));
            }
        }
    }

    private ServiceController<WearableListenerServiceImplementation> watchService;
    private ServiceController<FakePhone> phone;

    @Before
    public void pair() {
        // The lists are static and outlive each test, so they start empty every time.
        FakePhone.heard.clear();
        FakePhone.replies.clear();
        // Per MainActivity's doc, this watch-side listener service is what hands the phone's
        // answers to the activity.
        watchService = Robolectric.buildService(WearableListenerServiceImplementation.class).create();
        phone = Robolectric.buildService(FakePhone.class).create();
        Wearable.connectNode("phone");
    }

    @After
    public void unpair() {
        // Tears down in the reverse order of pair().
        Wearable.disconnectNode("phone");
        phone.destroy();
        watchService.destroy();
    }

    /**
     * The fixed subreddit "pics" is what the first test expects to see as "/r/pics".
     */
    private static WearMainResponse item(String id, String title) {
        WearMainResponse wmr = new WearMainResponse();
        wmr.setI(id);
        wmr.setT(title);
        wmr.setA("alice");
        wmr.setS("pics");
        wmr.setD("<p>text of " + title + "</p>");
        wmr.setR("");
        return wmr;
    }

    private static void reply(String path, WearMainResponse... items) {
        // A null varargs array, as the no-network test passes with a cast, gives a null payload.
        // Calling with no items gives the JSON of an empty list instead.
        FakePhone.replies.add(new String[]{path, items == null ? null : new Gson().toJson(new ArrayList<>(Arrays.asList(items)))});
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of a 10 ms sleep plus a main-looper drain, about 3 s in all, before the
        // final assert fails; draining is what runs the activity's runOnUiThread posts.
        for (int k = 0; k < 300 && !done.call(); k++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static WearableListView list(Activity activity, int id) {
        return (WearableListView) activity.findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static MainActivity firstPage(WearMainResponse... items) throws Exception {
        reply("redfeed/main/response", items);
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The count is the item count plus one, for example 3 for two posts; the extra last row
        // holds the load-more button, as the next test shows.
        waitFor(() -> list(main, R.id.activity_main_lst).getAdapter().getItemCount() == items.length + 1);
        return main;
    }

    @Test
    public void asksThePhoneForTheFirstPageAndListsIt() throws Exception {
        MainActivity main = firstPage(item("t3_a", "First post"), item("t3_b", "Second post"));
        // Exactly one message: the first-page request, whose missing payload the handler records
        // as "null".
        assertEquals(Arrays.asList("redfeed/main null"), FakePhone.heard);
        View row = list(main, R.id.activity_main_lst).getChildAt(1);
        assertEquals("Second post", text(row, R.id.activity_main_lst_item_tv_title));
        assertEquals("/r/pics", text(row, R.id.activity_main_lst_item_tv_subreddit));
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_pb_loading).getVisibility());
    }

    @Test
    public void loadMoreAsksForThePageAfterTheLastItem() throws Exception {
        final MainActivity main = firstPage(item("t3_a", "First post"), item("t3_b", "Second post"));
        reply("redfeed/main/response", item("t3_c", "Third post"));
        // With two posts, child 2 is the load-more row; its click spends the reply queued just
        // above.
        list(main, R.id.activity_main_lst).getChildAt(2).findViewById(R.id.activity_main_lst_load_more_but).performClick();
        waitFor(() -> list(main, R.id.activity_main_lst).getAdapter().getItemCount() == 4);
        // Index 0 is the first-page request; the load-more request carries the last listed id,
        // t3_b, as its payload.
        assertEquals("redfeed/main t3_b", FakePhone.heard.get(1));
        // The new post takes position 2, which pushes the load-more row down to 3.
        assertEquals("Third post", text(list(main, R.id.activity_main_lst).getChildAt(2), R.id.activity_main_lst_item_tv_title));
    }

    @Test
    public void rowOpensThePhoneSelectorWhoseRowsOpenOnThePhone() throws Exception {
        WearMainResponse post = item("t3_a", "First post");
        MainActivity main = firstPage(post);
        list(main, R.id.activity_main_lst).getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneSelectorActivity.class.getName(), opened.getComponent().getClassName());

        // The selector is built from the very intent the row click started.
        PhoneSelectorActivity selector = Robolectric.buildActivity(PhoneSelectorActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First post", ((TextView) selector.findViewById(R.id.fragment_detail_tv_title)).getText().toString());
        View pager = selector.findViewById(R.id.activity_phone_selector_pager);
        // Three touch events 20 ms apart drag from x=300 to x=100 at y=100, swiping the pager to
        // the page with the phone-action list used below.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Each action sends the whole post as Gson JSON, so the expected text is built the same
        // way.
        String json = new Gson().toJson(post);
        String[] paths = {"opendetail", "openauthor", "opensubreddit", "openbrowser"};
        // Rows 0 to 3 map in order to these paths. Each tap must start the confirmation activity
        // with the open-on-phone animation and send "redfeed/main/<path> <json>".
        for (int k = 0; k < paths.length; k++) {
            list(selector, R.id.fragment_phone_selector_lst_feed).getChildAt(k).performClick();
            // Taking the started intent consumes it, so each pass checks only the intent its own
            // tap started.
            Intent confirmation = shadowOf(selector).getNextStartedActivityForResult().intent;
            assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
            assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
            final String sent = "redfeed/main/" + paths[k] + " " + json;
            waitFor(() -> FakePhone.heard.contains(sent));
        }
    }

    @Test
    public void noNetworkOnThePhoneShowsTheNoNetworkView() throws Exception {
        // The cast makes items null, so the no-network reply carries no data at all.
        reply("redfeed/main/nonet", (WearMainResponse[]) null);
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.activity_main_tv_no_net).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_pb_loading).getVisibility());
    }

    @Test
    public void anEmptyPageLeavesTheListEmpty() throws Exception {
        // No items: the payload is the JSON of an empty list.
        reply("redfeed/main/response");
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The item count never changes here, so the hidden progress bar is what marks the reply as
        // handled.
        waitFor(() -> main.findViewById(R.id.activity_main_pb_loading).getVisibility() == View.GONE);
        // Zero, not one: an empty page adds no load-more row.
        assertEquals(0, list(main, R.id.activity_main_lst).getAdapter().getItemCount());
    }
}
