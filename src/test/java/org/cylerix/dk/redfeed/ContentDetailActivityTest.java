package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import net.dean.jraw.models.Comment;
import net.dean.jraw.models.CommentNode;

import org.cylerix.dk.redfeed.adapter.ContentDetailAdapter;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import siteserver.SiteServer;

/** The post screen's jobs, signed out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ContentDetailActivityTest {
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSite.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static RecyclerView comments(ContentDetailActivity activity) {
        return activity.findViewById(R.id.activity_content_detail_details_rv_comments);
    }

    static ContentDetailAdapter adapter(ContentDetailActivity activity) {
        return (ContentDetailAdapter) comments(activity).getAdapter();
    }

    /** Waits for the post to be bound and the list laid out. */
    static ContentDetailActivity loaded(final ContentDetailActivity activity) throws Exception {
        assertTrue(await(() -> activity.findViewById(R.id.loading_frame).getVisibility() == View.GONE
                && comments(activity).findViewHolderForAdapterPosition(1) != null));
        return activity;
    }

    /** The comment rows as "author@depth", in list order. */
    static List<String> tree(ContentDetailActivity activity) {
        List<String> out = new ArrayList<>();
        for (int i = 2; i < adapter(activity).getItemCount(); i++) {
            Iterable<CommentNode> row = adapter(activity).getItem(i);
            out.add(row instanceof CommentNode ? ((CommentNode) row).getComment().getAuthor() + "@" + ((CommentNode) row).getDepth() : "more");
        }
        return out;
    }

    static String text(ContentDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAPostFromTheFeed() throws Exception {
        long t0=System.currentTimeMillis();
        MainActivity main = AppStart.start();
        System.out.println("T start "+(System.currentTimeMillis()-t0));
        final RecyclerView feed = main.findViewById(R.id.fragment_main_lst_feed);
        assertTrue(await(() -> row(feed, "Why does ice float") != null));
        row(feed, "Why does ice float").findViewById(R.id.activity_main_row_type_reddit_but_comment_count).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        System.out.println("T feed "+(System.currentTimeMillis()-t0));
        ContentDetailActivity activity = loaded(Robolectric.buildActivity(ContentDetailActivity.class, detail).setup().get());
        System.out.println("T detail "+(System.currentTimeMillis()-t0));

        assertEquals("Why does ice float while most solids sink in their liquids?", text(activity, R.id.activity_content_detail_title));
        assertEquals("/r/askscience", text(activity, R.id.activity_content_detail_source));
        assertEquals("alice 14 hr. ago", text(activity, R.id.activity_content_detail_author));
        assertEquals("620", text(activity, R.id.activity_content_detail_tv_score));

        TextView self = comments(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.activity_content_detail_submission_tv_detail);
        Spanned selfText = (Spanned) self.getText();
        assertEquals("Most materials are denser as solids. Why is water different?", selfText.toString().trim());
        StyleSpan bold = selfText.getSpans(0, selfText.length(), StyleSpan.class)[0];
        assertEquals("denser", selfText.subSequence(selfText.getSpanStart(bold), selfText.getSpanEnd(bold)).toString());

        assertEquals(Arrays.asList("bob@1", "alice@2", "bob@3", "erin@4", "carol@2", "erin@1", "dave@2", "carol@1"), tree(activity));
        for (int i = 2; i < adapter(activity).getItemCount(); i++) {
            CommentViewHolder row = (CommentViewHolder) comments(activity).findViewHolderForAdapterPosition(i);
            assertEquals(((CommentNode) adapter(activity).getItem(i)).getDepth() - 1, row.linesLayout.getChildCount());
        }
    }

    static View row(RecyclerView feed, String title) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView t = feed.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_title);
            if (t != null && t.getText().toString().startsWith(title)) return feed.getChildAt(i);
        }
        return null;
    }
}
