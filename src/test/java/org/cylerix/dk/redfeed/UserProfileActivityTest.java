/*
 * Drives the user profile screen from the app's start. The profile is opened either by tapping an
 * author's name in a feed row or, for the signed-in user, from the account menu, and the activity
 * is built from the intent the main screen recorded. Helpers turn the profile's pager to a tab,
 * wait for the fragment there to get a view, and read the contribution names its adapter holds by
 * reflection. Those names are compared with what the server returns for the same path and query
 * through the app's shared signed-in client, so the checks follow the seeded data rather than
 * fixed lists.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.Endpoints;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.models.Contribution;

import org.cylerix.dk.redfeed.adapter.UserContributionAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The profile screen's jobs from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest extends TestSite {

    /** Taps the author's name in the first feed row that shows it and brings up the profile it starts. */
    static UserProfileActivity openAuthor(MainActivity main, String author) throws Exception {
        RecyclerView feed = main.findViewById(R.id.fragment_main_lst_feed);
        // A one-slot array lets the polling lambda hand out what it found, since a lambda may only
        // capture effectively final locals.
        TextView[] found = new TextView[1];
        assertTrue(await(() -> {
            for (int i = 0; i < feed.getChildCount(); i++) {
                TextView detail = feed.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_detail);
                // The name must have a space on each side, so a longer name that contains it does
                // not match; the loop does not stop, so the last matching row wins.
                if (detail != null && detail.getText().toString().contains(" " + author + " ")) found[0] = detail;
            }
            return found[0] != null;
        }));
        // The detail text must be a Spanned for its clickable spans to be reached; plain text
        // would fail this cast.
        Spanned text = (Spanned) found[0].getText();
        // The +1 skips the leading space, so the index lands on the name's first letter: if "
        // alice " starts at 6, the index is 7.
        int at = text.toString().indexOf(" " + author + " ") + 1;
        // Every clickable span that covers that one character is fired. Robolectric records the
        // activity it starts instead of launching it.
        for (ClickableSpan span : text.getSpans(at, at + 1, ClickableSpan.class)) span.onClick(found[0]);
        // Takes the recorded intent off the queue and builds a new profile activity from it.
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Shows the tab and returns its list. */
    static RecyclerView list(UserProfileActivity profile, int tab) throws Exception {
        return shownList(profile, R.id.activity_user_profile_pager, UserProfileFragment.class, tab);
    }

    /** Turns the pager to the page and returns the feed list of the fragment of that type there, once it has a view. */
    static RecyclerView shownList(FragmentActivity activity, int pagerId, Class<? extends Fragment> type, int page) throws Exception {
        ((ViewPager) activity.findViewById(pagerId)).setCurrentItem(page);
        Fragment[] found = new Fragment[1];
        assertTrue(await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getArguments().getInt("position") == page && f.getView() != null) found[0] = f;
            return found[0] != null;
        }));
        // Every profile page puts its list under the same id as the main feed, so that id finds
        // it.
        return found[0].getView().findViewById(R.id.fragment_main_lst_feed);
    }

    /**
     * Reads the names from the profile's own contribution adapter.
     */
    static List<String> names(RecyclerView list) throws Exception {
        return names(list, UserContributionAdapter.class);
    }

    /** The full names of the contributions that the list's adapter, of that class, holds. */
    @SuppressWarnings("unchecked")
    static List<String> names(RecyclerView list, Class<?> adapterType) throws Exception {
        // getDeclaredField looks only at that exact class, not at its superclasses, so adapterType
        // must be the class that declares the field.
        Field f = adapterType.getDeclaredField("contributions");
        f.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Contribution c : (List<Contribution>) f.get(list.getAdapter())) out.add(c.getFullName());
        return out;
    }

    /** Full names the server lists at the path for the signed-in user, with the query's key/value pairs. */
    static List<String> serverNames(String path, Object... query) {
        // The app's own singleton client is used, so the test reads as the same signed-in account
        // and from the same server as the screens.
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        List<String> out = new ArrayList<>();
        // The query values alternate key and value: ("sort", "top", "t", "all") becomes sort=top
        // and t=all. The name of each child is read from data.children[].data.name.
        for (JsonNode c : client.execute(client.request().path(path).query(JrawUtils.mapOf(query)).build()).getJson().get("data").get("children"))
            out.add(c.get("data").get("name").asText());
        return out;
    }

    /** The list shows what the server holds, or its empty row when that is nothing. */
    static boolean shows(RecyclerView list, List<String> held) throws Exception {
        // When the server holds nothing, the expected list is one entry with a null name, which is
        // what the empty row gives.
        return names(list).equals(held.isEmpty() ? Arrays.asList((String) null) : held);
    }

    @Test
    public void authorsProfilePagesOnScrollAndShowsTheDrawer() throws Exception {
        // A second client signs in as the author and posts 26 comments. That is one more than the
        // 25-item first page, so the overview has to load a second page.
        RedditClient alice = new RedditClient(UserAgent.of("test"));
        alice.login(new Credentials("alice", "alice-pass"));
        for (int i = 0; i < 26; i++)
            alice.execute(alice.request().endpoint(Endpoints.COMMENT).post(JrawUtils.mapOf("api_type", "json", "text", "note " + i, "thing_id", "t3_3r8de3")).build());

        UserProfileActivity profile = openAuthor(AppStart.start(), "alice");
        ViewPager pager = profile.findViewById(R.id.activity_user_profile_pager);
        // Another user's profile has four tabs; the signed-in user's own profile, in the last
        // test, has eight.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(profile.getString(R.string.enum_userprofile_overview), pager.getAdapter().getPageTitle(0).toString());
        RecyclerView overview = list(profile, 0);
        // The first page has to hold exactly 25 items before scrolling.
        assertTrue(await(() -> overview.getAdapter().getItemCount() == 25));
        // Scrolling to the last loaded row is what loads the next page.
        overview.scrollToPosition(24);
        // A limit of 100 fetches the whole overview in one call, as the reference for the paged
        // result.
        List<String> all = serverNames("/user/alice/overview", "limit", "100");
        assertTrue(all.size() > 25);
        // After paging, the adapter must match the server's order exactly, with no gap or repeat
        // where the two pages meet.
        assertTrue(await(() -> names(overview).equals(all)));

        TextView name = profile.findViewById(R.id.fragment_user_profile_drawer_tv_name);
        TextView karma = profile.findViewById(R.id.fragment_user_profile_drawer_tv_link_karma_count);
        GridLayout trophies = profile.findViewById(R.id.fragment_user_profile_drawer_tv_comment_gv_tropies);
        // The drawer fills in asynchronously, so the test waits for both the name and at least one
        // trophy cell.
        assertTrue(await(() -> name.getText().length() > 0 && trophies.getChildCount() > 0));
        assertEquals("alice", name.getText().toString());
        RedditClient client = Defaults.getExistingInstance().getUserClient();
        // The karma text must equal the about endpoint's link_karma, compared as text.
        assertEquals(client.execute(client.request().path("/user/alice/about").build()).getJson().get("data").get("link_karma").asText(), karma.getText().toString());
        assertEquals(2, trophies.getChildCount());
    }

    @Test
    public void aTappedPostKeepsItsButtonsWhenItsRowIsBoundAgain() throws Exception {
        UserProfileActivity profile = openAuthor(AppStart.start(), "alice");
        RecyclerView submitted = list(profile, 2);
        assertTrue(await(() -> submitted.findViewHolderForAdapterPosition(0) != null));
        // Tapping the row shows its buttons. notifyItemChanged then rebinds that row, and the
        // tapped state has to survive the rebind.
        submitted.findViewHolderForAdapterPosition(0).itemView.performClick();
        submitted.getAdapter().notifyItemChanged(0);
        // Waits until the rebind has run and row 0 has a holder again before checking the buttons.
        assertTrue(await(() -> !submitted.hasPendingAdapterUpdates() && submitted.findViewHolderForAdapterPosition(0) != null));
        assertEquals(View.VISIBLE, submitted.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.activity_main_row_type_reddit_ll_buttons).getVisibility());
    }

    @Test
    public void ownProfileSpinnersReloadTheTab() throws Exception {
        MainActivity main = AppStart.start("alice", "alice-pass", null).get();
        // Sign-in finishes asynchronously, so the test waits until the shared client reports the
        // user before opening the account screen.
        assertTrue(await(() -> "alice".equals(Defaults.getExistingInstance().getUserClient().getAuthenticatedUser())));
        shadowOf(main).clickMenuItem(R.id.menu_main_action_account);
        // The account menu item starts the user's own profile, which is built from the recorded
        // intent.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(8, ((ViewPager) profile.findViewById(R.id.activity_user_profile_pager)).getAdapter().getCount());

        RecyclerView overview = list(profile, 0);
        assertTrue(await(() -> shows(overview, serverNames("/user/alice/overview"))));
        Spinner sort = profile.findViewById(R.id.profile_toolbar_sp_sort);
        // Passing false selects without animating. The listing expected after choosing position 2
        // is the top sort over all time.
        sort.setSelection(2, false);
        List<String> top = serverNames("/user/alice/overview", "sort", "top", "t", "all");
        assertTrue(await(() -> shows(overview, top)));
        Spinner time = profile.findViewById(R.id.profile_toolbar_sp_time);
        // The time spinner then narrows the same top sort to one day.
        time.setSelection(2, false);
        List<String> day = serverNames("/user/alice/overview", "sort", "top", "t", "day");
        assertTrue(await(() -> shows(overview, day)));

        RecyclerView gilded = list(profile, 3);
        Spinner gildings = profile.findViewById(R.id.profile_toolbar_sp_gildings);
        // On the gilded tab the sort spinner is hidden and the gildings spinner is shown in its
        // place.
        assertEquals(View.GONE, sort.getVisibility());
        assertEquals(View.VISIBLE, gildings.getVisibility());
        List<String> received = serverNames("/user/alice/gilded");
        // The gilded listing must not be empty, so the check compares real names and not only the
        // empty row.
        assertFalse(received.isEmpty());
        assertTrue(await(() -> shows(gilded, received)));
        gildings.setSelection(1, false);
        // Choosing position 1 of the gildings spinner has to reload the tab with show=given.
        assertTrue(await(() -> shows(gilded, serverNames("/user/alice/gilded", "show", "given"))));
    }
}
