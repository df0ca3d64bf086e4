/*
 * Runs the app's anonymous client against a local server seeded with known subreddits, users,
 * posts, comments and a live thread. Each client call takes a callback that runs on the main
 * looper. Every test therefore passes a setter for an AtomicReference and then calls the local
 * await, which idles the main looper until the box is filled. The checks cover listings and
 * paging, comment trees, subreddit and user data, search, live threads, posts without a timestamp
 * and the answer for a missing subreddit.
 */
package org.cylerix.dk.redfeed.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dean.jraw.Endpoints;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.models.Account;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.Contribution;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.LiveThread;
import net.dean.jraw.models.LiveUpdate;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.Thing;

import org.cylerix.dk.helpers.HttpHelper;
import org.cylerix.dk.helpers.ResponseCallback;
import org.cylerix.dk.redfeed.data.reddit.SubmissionList;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.FROM_TIME;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.SEARCH_TYPE;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.SORTED_BY;
import org.cylerix.dk.redfeed.shared.RedditAnonClient.SORTED_BY_COMMENT;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.cylerix.dk.redfeed.TestSite;


/** The app's anonymous client against the stand-in server (stubs/siteserver, seeded from its seed.json). */
@RunWith(RobolectricTestRunner.class)
public class RedditAnonClientTest extends TestSite {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own client.
     */
    private final RedditAnonClient client = new RedditAnonClient(RuntimeEnvironment.getApplication(), UserAgent.of("test"));

    /** Runs the main looper, where results arrive, until the callback has filled the box. */
    private static <T> T await(AtomicReference<T> box) throws InterruptedException {
        // Tries up to 1000 rounds of 10 ms, about ten seconds. On a timeout it returns null rather
        // than failing, so the caller's next use of the result fails instead.
        for (int i = 0; i < 1000 && box.get() == null; i++) {
            Thread.sleep(10);
            // Robolectric runs posted main-looper work only when the looper is idled; without this
            // the callbacks never run and the box never fills.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return box.get();
    }

    private SubmissionList listing(String subreddit, Endpoints sort, int limit, String after) throws InterruptedException {
        AtomicReference<SubmissionList> box = new AtomicReference<>();
        client.getListing(subreddit, sort, limit, after, box::set);
        return await(box);
    }

    @Test
    public void frontPageListsTheDefaultSubredditsByHotness() throws Exception {
        // A null subreddit asks for the front page.
        Listing<PublicContribution> page = listing(null, Endpoints.HOT, 25, null).lst;

        HashSet<String> subreddits = new HashSet<>();
        for (PublicContribution p : page) subreddits.add(((Submission) p).getSubredditName());
        assertEquals(new HashSet<>(Arrays.asList("pics", "askscience", "news")), subreddits);
        assertEquals("Sunrise over the harbour this morning", ((Submission) page.get(0)).getTitle());
    }

    @Test
    public void subredditListingIsSortedAsAskedAndPagedWithAfter() throws Exception {
        // "/r/pics/", "/r/pics" and, below, "r/pics" must all name the same subreddit.
        SubmissionList first = listing("/r/pics/", Endpoints.NEW, 2, null);
        // The second page starts after the full name of the first page's last item.
        Listing<PublicContribution> next = listing("/r/pics", Endpoints.NEW, 2, first.lst.get(1).getFullName()).lst;

        List<PublicContribution> all = new ArrayList<>(first.lst);
        all.addAll(next);
        assertEquals(4, all.size());
        // Created times must fall strictly from item to item across both pages, so no post repeats
        // where the pages meet.
        for (int i = 1; i < all.size(); i++) assertTrue(all.get(i - 1).getCreatedUtc().after(all.get(i).getCreatedUtc()));
        // The raw JSON kept with the list carries the same after cursor.
        assertTrue(first.json.contains("\"after\":\"" + first.lst.get(1).getFullName() + "\""));
        // A limit of 0 is passed here, and only the score order of whatever comes back is checked.
        Listing<PublicContribution> top = listing("r/pics", Endpoints.TOP, 0, null).lst;
        for (int i = 1; i < top.size(); i++) assertTrue(top.get(i - 1).getScore() >= top.get(i).getScore());
    }

    @Test
    public void submissionComesWithItsCommentTreeSortedAsAsked() throws Exception {
        String permalink = null;
        for (PublicContribution p : listing("/r/askscience", Endpoints.NEW, 25, null).lst)
            if (((Submission) p).getTitle().startsWith("Why does ice float")) permalink = ((Submission) p).getPermalink();
        AtomicReference<Submission> box = new AtomicReference<>();
        client.getSubmissionWithComments(permalink, SORTED_BY_COMMENT.NEW, box::set);
        Submission submission = await(box);

        assertEquals("alice", submission.getAuthor());
        List<CommentNode> top = submission.getComments().getChildren();
        // Under the newest-first sort, the top-level comments come in the seeded order of their
        // authors.
        assertEquals(Arrays.asList("erin", "bob", "carol"),
                Arrays.asList(top.get(0).getComment().getAuthor(), top.get(1).getComment().getAuthor(), top.get(2).getComment().getAuthor()));
        CommentNode answer = top.get(1);
        // Follows the first reply three levels down under the second top-level comment.
        CommentNode deepest = answer.getChildren().get(0).getChildren().get(0).getChildren().get(0);
        Comment last = deepest.getComment();
        assertEquals("Which is why lakes freeze from the top down.", last.getBody());
        // Depth grows by one for each level, so three levels add 3.
        assertEquals(answer.getDepth() + 3, deepest.getDepth());
    }

    /** A post whose callback turns the timestamp off still sends its query. */
    @Test
    public void postsWithoutATimestampKeepTheirQuery() throws Exception {
        AtomicReference<Object> form = new AtomicReference<>(), body = new AtomicReference<>(), images = new AtomicReference<>();
        // The query string is passed apart from the form fields. An answer that contains a modhash
        // shows the login went through with that query attached.
        HttpHelper.postFormAsync(RuntimeEnvironment.getApplication(), RedditAnonClient.BASE_URL, "api/login", "?user=alice",
                new String[]{"passwd"}, new String[]{"alice-pass"}, untimed(form));
        HttpHelper.postBodyAsync(RuntimeEnvironment.getApplication(), RedditAnonClient.BASE_URL, "api/login", "?user=alice", "passwd=alice-pass", untimed(body));
        // The images variant carries both credentials in the query and passes null for the rest.
        HttpHelper.postImagesAsync(RuntimeEnvironment.getApplication(), RedditAnonClient.BASE_URL, "api/login", "?user=alice&passwd=alice-pass", null, null, untimed(images));

        assertTrue(String.valueOf(await(form)).contains("modhash"));
        assertTrue(String.valueOf(await(body)).contains("modhash"));
        assertTrue(String.valueOf(await(images)).contains("modhash"));
    }

    private static ResponseCallback untimed(AtomicReference<Object> box) {
        return new ResponseCallback() {
            @Override
            public void onResult(Object response) {
                // String.valueOf turns a null response into the text "null", so the box still
                // fills and the wait ends; the modhash check then fails.
                box.set(String.valueOf(response));
            }

            @Override
            public boolean shouldAddTimestamp() {
                return false;
            }
        };
    }

    @Test
    public void subredditAboutDescribesIt() throws Exception {
        AtomicReference<Subreddit> box = new AtomicReference<>();
        client.getSubreddit("/r/askscience", box::set);
        Subreddit about = await(box);

        assertEquals("Ask a science question, get a science answer", about.getTitle());
        assertEquals("/r/askscience/", about.getRelativeLocation());
        // The subscriber count comes back as a Long.
        assertEquals(Long.valueOf(15400), about.getSubscriberCount());
    }

    @Test
    public void subredditsAreTheDefaultOnesMostSubscribedFirst() throws Exception {
        AtomicReference<Listing<Subreddit>> box = new AtomicReference<>();
        // An empty string is passed for the second argument, with a limit of 100.
        client.getSubreddits(100, "", box::set);
        List<String> names = new ArrayList<>();
        for (Subreddit s : await(box)) names.add(s.getRelativeLocation());

        // The default subreddits come most subscribed first.
        assertEquals(Arrays.asList("/r/pics/", "/r/news/", "/r/askscience/"), names);
    }

    @Test
    public void userAboutAndContributionsComeFromTheirPostsAndComments() throws Exception {
        AtomicReference<Account> about = new AtomicReference<>();
        client.getUser("bob", about::set);
        AtomicReference<Listing<Contribution>> comments = new AtomicReference<>();
        client.getUserListing("bob", "comments", 25, null, comments::set);

        assertEquals("bob", await(about).getFullName());
        // Link karma must be 289, written as the sum 210 + 79.
        assertEquals(Integer.valueOf(210 + 79), about.get().getLinkKarma());
        assertEquals(4, await(comments).size());
        for (Contribution c : comments.get()) assertEquals("bob", ((Comment) c).getAuthor());
    }

    @Test
    public void searchFindsPostsByTextAndSubredditsByName() throws Exception {
        AtomicReference<Listing<Thing>> posts = new AtomicReference<>();
        // The query is already URL-encoded, with %20 for the space, and must match exactly one
        // post.
        client.search("ice%20water", null, SEARCH_TYPE.POST, 25, SORTED_BY.RELEVANCE, FROM_TIME.ALL_TIME, null, posts::set);
        AtomicReference<Listing<Thing>> subreddits = new AtomicReference<>();
        // A limit of 3 is allowed, but only one subreddit may match.
        client.search("science", "", SEARCH_TYPE.SUBREDDIT, 3, SORTED_BY.RELEVANCE, FROM_TIME.ALL_TIME, null, subreddits::set);

        assertEquals(1, await(posts).size());
        assertTrue(((Submission) posts.get().get(0)).getTitle().startsWith("Why does ice float"));
        assertEquals(1, await(subreddits).size());
        assertEquals("/r/askscience/", ((Subreddit) subreddits.get().get(0)).getRelativeLocation());
    }

    @Test
    public void liveThreadNamesItsSocketAndPagesItsUpdatesNewestFirst() throws Exception {
        AtomicReference<LiveThread> thread = new AtomicReference<>();
        client.getLiveThread("x1y2z3a4b5c6", thread::set);
        AtomicReference<Listing<LiveUpdate>> updates = new AtomicReference<>();
        client.getLiveUpdates("x1y2z3a4b5c6", null, updates::set);

        assertTrue(await(thread).getState());
        // The live thread's socket address must point at the local loopback server.
        assertTrue(thread.get().getWebsocketUrl().startsWith("ws://127.0.0.1:"));
        assertEquals(5, await(updates).size());
        // Updates come newest first, so the first body is the latest update.
        assertEquals("Half of the districts have now declared.", updates.get().get(0).getBody());
        AtomicReference<Listing<LiveUpdate>> older = new AtomicReference<>();
        // Paging after the fourth update's full name must return the fifth first.
        client.getLiveUpdates("x1y2z3a4b5c6", updates.get().get(3).getFullName(), older::set);
        assertEquals("Counting has started in all districts.", await(older).get(0).getBody());
    }

    @Test
    public void missingSubredditIsAnsweredWithTheSubredditsLikeIt() throws Exception {
        // maxConcurrent is a static shared by every test, so its old value is saved and restored
        // in finally.
        int concurrent = HttpHelper.maxConcurrent;
        HttpHelper.maxConcurrent = 1; // one request at a time: the second answer comes after the first was handled
        try {
            AtomicReference<SubmissionList> posts = new AtomicReference<>();
            client.getListing("/r/nosuchplace", Endpoints.HOT, 25, null, posts::set);
            AtomicReference<Subreddit> about = new AtomicReference<>();
            client.getSubreddit("/r/nosuchplace", about::set);

            assertNull(await(about).getTitle());
            assertEquals(0, about.get().getDataNode().get("children").size());
            // posts is read without its own wait: with one request at a time, the listing answer
            // was handled before the about answer arrived.
            assertEquals(0, posts.get().lst.size());
        } finally {
            HttpHelper.maxConcurrent = concurrent;
        }
    }
}
