/*
 * Robolectric tests cover the main screen's drawers. They check the left drawer's subreddit list,
 * its name filter, and opening a subreddit by tapping it or typing its name. They check that the
 * right drawer shows the picked subreddit's URL, subscriber count and sidebar HTML, and that a
 * DrawerFragment placed in another container renders there. A typed name that is not an exact
 * subreddit leads to the search results, whether the user is signed in or out.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's drawers: the subreddit list on the left, the picked subreddit's sidebar on the right. */
@RunWith(RobolectricTestRunner.class)
public class DrawerFragmentTest extends TestSite {

    /**
     * Inflates each row fresh with no convert view, and records null for any row without a title
     * view.
     */
    private static List<String> entries(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.cell_drawer_tv_subreddit_title);
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    private static boolean allFrom(MainActivity main, String subreddit) {
        List<String> details = texts(main, R.id.activity_main_row_type_reddit_tv_detail);
        for (String detail : details) {
            // Each feed row's detail text must end with the subreddit path.
            if (!detail.endsWith(subreddit)) {
                return false;
            }
        }
        // An empty feed counts as false, so await waits for the feed to load instead of passing at
        // once.
        return !details.isEmpty();
    }

    @Test
    public void leftDrawerListsFiltersAndOpensSubreddits() throws Exception {
        final MainActivity main = AppStart.start();
        final ListView list = main.findViewById(R.id.fragment_drawer_lst_subreddit);
        assertTrue(await(() -> list.getAdapter().getCount() == 6));
        assertEquals(Arrays.asList("Front page", "All", "Random", "Pictures and images", "News", "Ask a science question, get a ..."), entries(list));

        EditText name = main.findViewById(R.id.fragment_drawer_et_search);
        name.setText("sci");
        assertEquals("Ask a science question, get a ...", entries(list).get(0));
        // Filtering on "sci" leaves two rows, with the matching subreddit first.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        final Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Picking the entry changes the toolbar to the subreddit's full title and reloads the feed
        // with only its posts.
        assertTrue(await(() -> "Ask a science question, get a science answer".equals(String.valueOf(toolbar.getTitle())) && allFrom(main, "/r/askscience")));

        shadowOf(main).clickMenuItem(R.id.menu_main_action_info);
        assertTrue(await(() -> {
            // MainActivityTest.frame runs on each poll before the right drawer's open state is
            // checked.
            MainActivityTest.frame(main);
            return main.getDrawerLayout().isDrawerOpen(Gravity.RIGHT);
        }));
        final TextView url = main.findViewById(R.id.fragment_main_drawer_right_tv_url);
        TextView subscribers = main.findViewById(R.id.fragment_main_drawer_right_tv_subscriber_count);
        WebView sidebar = main.findViewById(R.id.fragment_drawer_right_webview);
        assertTrue(await(() -> url.getText().length() > 0));
        assertEquals("/r/askscience/", url.getText().toString());
        assertEquals("15,400 subscribers", subscribers.getText().toString());
        // The sidebar is loaded into the WebView as HTML, so its markdown emphasis arrives as em
        // tags.
        assertTrue(shadowOf(sidebar).getLastLoadDataWithBaseURL().data.contains("<em>in depth</em>"));

        name.setText("news");
        // The GO action opens the typed name directly and then empties the field.
        name.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(await(() -> "News".equals(String.valueOf(toolbar.getTitle())) && allFrom(main, "/r/news")));
        assertEquals("", name.getText().toString());
    }

    @Test
    public void theLeftDrawerShowsInAContainerItIsAddedTo() throws Exception {
        MainActivity main = AppStart.start();
        DrawerFragment drawer = new DrawerFragment();
        // commitNow attaches the fragment synchronously, so its view and parent can be checked on
        // the next line.
        main.getSupportFragmentManager().beginTransaction().add(R.id.activity_main_fragment_right_container, drawer).commitNow();
        assertEquals(main.findViewById(R.id.activity_main_fragment_right_container), drawer.getView().getParent());
        ListView list = drawer.getView().findViewById(R.id.fragment_drawer_lst_subreddit);
        assertTrue(await(() -> list.getAdapter().getCount() == 6));
    }

    @Test
    public void anUnknownNameOpensTheSubredditsLikeItSignedOutAndIn() throws Exception {
        for (String user : new String[]{null, "alice"}) {
            MainActivity main = AppStart.start(user, user + "-pass", null).get();
            // Waits until the login state matches the account used for this pass.
            assertTrue(await(() -> Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT) == (user != null)));
            EditText name = main.findViewById(R.id.fragment_drawer_et_search);
            name.setText("science");
            name.onEditorAction(EditorInfo.IME_ACTION_GO);
            // An inexact name leads to the search results in both passes.
            SearchResultActivityTest.assertRows(SearchResultActivityTest.open(main), "/r/askscience/");
        }
    }
}
