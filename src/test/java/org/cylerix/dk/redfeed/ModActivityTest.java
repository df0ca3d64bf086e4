/*
 * Tests for the moderator screen of a subreddit: openTools signs in as bob, opens askscience,
 * chooses a page in the moderator dialog and builds the ModActivity that starts. Each pager page's
 * list is compared, in order, with the item names the server returns for the matching
 * /r/askscience/about/ endpoint, using helpers from UserProfileActivityTest. act performs a
 * moderation through a row's more menu and its confirmation dialog, after which the tests check
 * how items move between the server lists.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.UserProfileActivityTest.serverNames;
import static org.cylerix.dk.redfeed.UserProfileActivityTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.cylerix.dk.redfeed.adapter.ModContributionAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The moderator tools of a subreddit the signed-in user moderates, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ModActivityTest extends TestSite {
    /**
     * Index i is the pager page, and its name is the endpoint suffix. For example, page 2 is
     * "spam", which is read from /r/askscience/about/spam.
     */
    private static final String[] PAGES = {"modqueue", "reports", "spam", "edited", "unmoderated"};

    /** Signs in as bob (moderator of askscience), opens askscience and picks the page in the moderator dialog. */
    static ModActivity openTools(int page) throws Exception {
        MainActivity main = MessageActivityTest.signedIn("bob");
        MessageActivityTest.openSubreddit(main, "askscience");
        // The moderator menu item only shows once the subreddit has loaded for a moderator, so the
        // test waits for it to become visible before clicking.
        assertTrue(await(() -> main.toolbar.getMenu().findItem(R.id.menu_main_action_mod_options).isVisible()));
        shadowOf(main).clickMenuItem(R.id.menu_main_action_mod_options);
        pick(page);
        return Robolectric.buildActivity(ModActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the entry (by index or label) of the latest list dialog. */
    static void pick(Object entry) {
        // The entry matches either an Integer index or a label string. A String never equals an
        // Integer, so pick(2) taps the third row and pick("Approve")-style calls match only
        // labels. If nothing matches, AssertionError names the entry.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (entry.equals(i) || entry.equals(items.getAdapter().getItem(i).toString())) {
                // Position and id are both i, and the method returns after the first matching row.
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    static RecyclerView page(ModActivity mod, int page) throws Exception {
        // Takes the RecyclerView of the ModFragment shown at that page of the pager.
        return shownList(mod, R.id.activity_mod_pager, ModFragment.class, page);
    }

    static List<String> names(RecyclerView list) throws Exception {
        // Item names from a ModContributionAdapter, in list order, so equals comparisons with the
        // server also check the order.
        return UserProfileActivityTest.names(list, ModContributionAdapter.class);
    }

    /** Opens the row's more menu, picks the entry and confirms. */
    static void act(RecyclerView list, String name, int moreId, String entry) throws Exception {
        // scrollToPosition alone does not create a view holder; the test waits for the layout pass
        // to produce one before reaching into the row.
        int at = names(list).indexOf(name);
        list.scrollToPosition(at);
        assertTrue(await(() -> list.findViewHolderForAdapterPosition(at) != null));
        list.findViewHolderForAdapterPosition(at).itemView.findViewById(moreId).performClick();
        // The more menu opens a list dialog in which the entry is picked. Picking opens a second
        // dialog, and its positive button confirms the action.
        pick(entry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void toolsOpenAtThePickedPageAndListWhatTheServerHolds() throws Exception {
        // Opening at index 2 must start the pager on the spam page. Every page must then list what
        // the server holds; the non-empty check keeps the comparison from passing on two empty
        // lists.
        ModActivity mod = openTools(2);
        ViewPager pager = mod.findViewById(R.id.activity_mod_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(mod.getString(R.string.spam), pager.getAdapter().getPageTitle(2).toString());
        for (int i = 0; i < PAGES.length; i++) {
            RecyclerView list = page(mod, i);
            List<String> held = serverNames("/r/askscience/about/" + PAGES[i]);
            assertFalse(held.isEmpty());
            // The page name is the failure message, so a mismatch says which list differed.
            assertTrue(PAGES[i], await(() -> names(list).equals(held)));
        }
    }

    @Test
    public void rowsApproveAndRemove() throws Exception {
        ModActivity mod = openTools(1);
        RecyclerView reports = page(mod, 1);
        List<String> reported = serverNames("/r/askscience/about/reports");
        assertTrue(await(() -> names(reports).equals(reported)));
        // The reports list holds one post (t3_) and one comment (t1_) among its first two names;
        // the prefixes tell which is which.
        String post = reported.get(0).startsWith("t3_") ? reported.get(0) : reported.get(1);
        String comment = reported.get(0).startsWith("t1_") ? reported.get(0) : reported.get(1);

        // A tapped comment stays open while the post's row is bound again.
        int c = names(reports).indexOf(comment), p = names(reports).indexOf(post);
        assertTrue(await(() -> reports.findViewHolderForAdapterPosition(c) != null));
        reports.findViewHolderForAdapterPosition(c).itemView.performClick();
        reports.getAdapter().notifyItemChanged(p);
        assertTrue(await(() -> !reports.hasPendingAdapterUpdates() && reports.findViewHolderForAdapterPosition(p) != null));
        assertEquals(View.GONE, reports.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.activity_main_row_type_reddit_ll_buttons).getVisibility());
        assertEquals(View.VISIBLE, reports.findViewHolderForAdapterPosition(c).itemView.findViewById(R.id.activity_content_detail_comment_ll_top).getVisibility());

        // Approving the post and removing the comment must leave reports empty on the server, with
        // the comment listed under spam.
        act(reports, post, R.id.activity_main_row_type_reddit_but_more, mod.getString(R.string.mod_approve));
        assertTrue(MessageActivityTest.snackbar(mod, mod.getString(R.string.approved)));
        act(reports, comment, R.id.activity_content_detail_comment_ib_more, mod.getString(R.string.mod_remove));
        assertTrue(await(() -> serverNames("/r/askscience/about/reports").isEmpty()));
        assertTrue(serverNames("/r/askscience/about/spam").contains(comment));

        // The approved post must no longer wait in unmoderated. Removing the first waiting item
        // shrinks the shown list to the rest, in order, and moves that item to spam.
        RecyclerView unmoderated = page(mod, 4);
        List<String> waiting = serverNames("/r/askscience/about/unmoderated");
        assertFalse(waiting.contains(post));
        assertTrue(await(() -> names(unmoderated).equals(waiting)));
        act(unmoderated, waiting.get(0), R.id.activity_main_row_type_reddit_but_more, mod.getString(R.string.mod_remove));
        assertTrue(await(() -> names(unmoderated).equals(waiting.subList(1, waiting.size()))));
        assertTrue(serverNames("/r/askscience/about/spam").contains(waiting.get(0)));
    }
}
