/*
 * Drives the phone's watch service through real message passing and checks its answers. Each
 * request goes to the phone node from a fresh GoogleApiClient. The test then waits until FakeWatch
 * records the reply, and matches replies by their position in the shared heard list. Feed answers
 * come back as JSON lists of WearMainResponse and are checked for paging by id, for a byte limit
 * and for the no-network case. Open requests are checked through the activity intent the phone
 * starts. pair and unpair bracket every test and keep both services and both nodes alive only for
 * its length.
 */
package org.cylerix.dk.redfeed.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;

import org.cylerix.dk.redfeed.AppStart;
import org.cylerix.dk.redfeed.SplashActivity;
import org.cylerix.dk.redfeed.TestSite;
import org.cylerix.dk.redfeed.data.WearMainResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The phone's end of the watch protocol, run as Android runs the manifest's service. The phone hears of the paired
 * "watch" node first and answers it; the watch's messages go to the "phone" node.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableListenerServiceImplementationTest extends TestSite {
    /**
     * Both sides encode and decode with UTF-8, so the byte count checked in page is the size of
     * the text the phone sent.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Stands for the watch's end: records the phone's answers. */
    public static class FakeWatch extends WearableListenerService {
        /**
         * Static, so the test can read what the service instance built by Robolectric records.
         * Copy-on-write, so adds and the test's polling need no shared lock. Cleared in pair, so
         * indexes start at zero in every test.
         */
        static final List<String[]> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent event) {
            // Only the two answer paths are recorded, so the index taken in answer points at the
            // reply to that request. The data is kept as text, or null when the message carried
            // none, as the nonet test expects.
            if (event.getPath().equals("redfeed/main/response") || event.getPath().equals("redfeed/main/nonet")) {
                heard.add(new String[]{event.getPath(), event.getData() == null ? null : new String(event.getData(), UTF8)});
            }
        }
    }

    /**
     * Kept so unpair can destroy the same service instances that pair created.
     */
    private ServiceController<WearableListenerServiceImplementation> phone;
    private ServiceController<FakeWatch> watch;

    @Before
    public void pair() {
        FakeWatch.heard.clear();
        phone = Robolectric.buildService(WearableListenerServiceImplementation.class).create();
        watch = Robolectric.buildService(FakeWatch.class).create();
        // Both services exist before either node is connected, and unpair mirrors this by
        // disconnecting the nodes before destroying the services.
        Wearable.connectNode("watch");
        Wearable.connectNode("phone");
    }

    @After
    public void unpair() {
        Wearable.disconnectNode("phone");
        Wearable.disconnectNode("watch");
        watch.destroy();
        phone.destroy();
    }

    /** What the watch sends to the phone node. */
    private static void send(String path, String data) {
        // A new client is used for each message and connected for at most 2000 ms. The result of
        // blockingConnect is not checked, so a failed connect shows only as the wait in answer
        // failing. A null payload is sent as null, not as empty bytes.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        client.blockingConnect(2000L, TimeUnit.MILLISECONDS);
        Wearable.MessageApi.sendMessage(client, "phone", path, data == null ? null : data.getBytes(UTF8));
        client.disconnect();
    }

    /**
     * A null after asks for the first page; otherwise the page starts after the item with that id.
     * The answer must come on the response path and stay under 99990 bytes of UTF-8 before it is
     * parsed.
     */
    private static List<WearMainResponse> page(String after) throws Exception {
        String[] answer = answer("redfeed/main", after);
        assertEquals("redfeed/main/response", answer[0]);
        assertTrue(answer[1].getBytes(UTF8).length < 99990);
        return new Gson().fromJson(answer[1], new TypeToken<List<WearMainResponse>>(){}.getType());
    }

    private static String[] answer(String path, String data) throws Exception {
        // The size is taken before sending, so the new reply is found at this index even when
        // earlier answers are already in the list. The test fails if AppStart.await returns false.
        int before = FakeWatch.heard.size();
        send(path, data);
        assertTrue(AppStart.await(() -> FakeWatch.heard.size() > before));
        return FakeWatch.heard.get(before);
    }

    private static List<String> ids(List<WearMainResponse> items) {
        List<String> ids = new ArrayList<>();
        for (WearMainResponse item : items) ids.add(item.getI());
        return ids;
    }

    @Test
    public void answersTheFeedPageAfterTheGivenIdCutUnderTheSizeLimit() throws Exception {
        // the free build ignores the watch's own subreddit choice: the front page goes to the watch
        RuntimeEnvironment.getApplication().getSharedPreferences("org.cylerix.contentdata", Context.MODE_PRIVATE).edit()
                .putString("weardataselectedsubs", "{\"0\":[{\"id\":0,\"name\":\"/r/askscience/\"}]}").commit();
        List<WearMainResponse> first = page(null);
        assertEquals(11, first.size());
        WearMainResponse sunrise = first.get(0);
        assertEquals("Sunrise over the harbour this morning", sunrise.getT());
        assertEquals("carol", sunrise.getA());
        assertEquals("pics", sunrise.getS());
        assertEquals("https://i.imgur.com/h4rb0url.jpg", sunrise.getR());
        // Paging after the fifth item's id (index 4) gives exactly indexes 5 to 10 of the first
        // page, so the given id itself is left out and the order is kept.
        assertEquals(ids(first).subList(5, 11), ids(page(first.get(4).getI())));

        // Submits two self posts to pics through JRAW, logged in as a test user, with a raw
        // request to /api/submit.
        RedditClient alice = new RedditClient(UserAgent.of("test"));
        alice.login(new Credentials("alice", "alice-pass"));
        // Each body is 60000 ASCII characters, which is 60000 bytes. One such post fits under the
        // 99990-byte limit that page checks, but two together (120000 bytes) cannot.
        char[] text = new char[60000];
        Arrays.fill(text, 'x');
        for (String title : new String[]{"Big one", "Big two"}) {
            alice.execute(alice.request().path("/api/submit").post(JrawUtils.mapOf("kind", "self", "sr", "pics",
                    "title", title, "text", new String(text), "api_type", "json")).build());
        }
        List<WearMainResponse> cut = page(null);
        // the items up to the first big one; the second would pass the limit, so it and all after it stay home
        int last = cut.size() - 1;
        assertTrue(cut.get(last).getT().startsWith("Big "));
        assertEquals(ids(first).subList(0, last), ids(cut).subList(0, last));
    }

    @Test
    public void answersNoNetworkWithoutOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info makes the service answer on the nonet path with no payload.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertArrayEquals(new String[]{"redfeed/main/nonet", null}, answer("redfeed/main", null));
    }

    /** The activity the phone starts on the watch's message. */
    private static Intent opened(String path, WearMainResponse item) {
        // The started activity is read straight after send with no waiting. getNextStartedActivity
        // removes the intent it returns and gives null if nothing was started, which fails the
        // callers at getComponent or getData.
        send(path, new Gson().toJson(item));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The splash's extra; it forwards it to MainActivity, which opens what it names (MainActivityTest). */
    private static String toSplash(String path, WearMainResponse item, String extra) {
        Intent intent = opened(path, item);
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(extra);
    }

    @Test
    public void opensThePostProfileSubredditOrBrowserOnThePhone() {
        WearMainResponse item = new WearMainResponse();
        item.setI("t3_gjdgy3");
        item.setS("pics");
        item.setA("carol");
        item.setR("https://i.imgur.com/h4rb0url.jpg");
        // The detail extra is "/r/" + subreddit + "/comments/" + the id without its t3_ prefix,
        // then two U+00A8 characters, then the image URL. Here pics and t3_gjdgy3 give
        // /r/pics/comments/gjdgy3.
        assertEquals("/r/pics/comments/gjdgy3\u00a8\u00a8https://i.imgur.com/h4rb0url.jpg", toSplash("redfeed/main/opendetail", item, "toDetail"));
        // The author goes as the bare name, and the subreddit as /r/ plus its name.
        assertEquals("carol", toSplash("redfeed/main/openauthor", item, "toAuthor"));
        assertEquals("/r/pics", toSplash("redfeed/main/opensubreddit", item, "toSub"));

        // When the image URL is not empty, the browser opens that URL.
        assertEquals(Uri.parse(item.getR()), opened("redfeed/main/openbrowser", item).getData());
        // An empty URL makes the phone fall back to an ACTION_VIEW of the post's web link, built
        // from the same subreddit and id as the detail path.
        item.setR("");
        Intent browser = opened("redfeed/main/openbrowser", item);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.reddit.com/r/pics/comments/gjdgy3"), browser.getData());
    }
}
