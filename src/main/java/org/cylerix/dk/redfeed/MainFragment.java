/*
 * Shows one page of the main feed: a swipe-refreshable RecyclerView whose adapter fetches posts
 * for a subreddit name and appends more pages as the user nears the end. A fragment is built with
 * newInstance, rebuilds earlier loaded listings from saved state in onCreate, and builds its views
 * and layout manager in onCreateView. The first load starts only once setUserVisibleHint reports
 * the page visible and its view exists. Every load goes through loadFeed, whose callback updates
 * the paging fields afterId, hasMore and loading that the scroll listener reads before fetching
 * the next page. The options menu handles layout switching, search, slideshow, login, moderation
 * and new posts.
 */
package org.cylerix.dk.redfeed;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Subreddit;

import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;
import org.cylerix.dk.redfeed.shared.KeyEventListener;
import org.cylerix.dk.redfeed.shared.RecyclerViewPositions;
import org.cylerix.dk.redfeed.shared.RunnableDelayHandler;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * Acts as the query listener of the toolbar SearchView, so submitted text reaches
 * onQueryTextSubmit; as a KeyEventListener it consumes no key events.
 */
public class MainFragment extends BaseFragment implements SearchView.OnQueryTextListener, KeyEventListener{

    View rootView;

    public ActionBar actionBar;

    /**
     * The loaded subreddit model. The menu code reads it for moderator status and submit labels,
     * and it is fetched lazily from MainActivity when it is still null.
     */
    public Subreddit subreddit;
    // Feed
    private FrameLayout loadingFrame;
    private FrameLayout smallLoadingFrame;
    private MainFeedAdapter feedAdapter;
    /**
     * Tracks visible positions for the current layout manager; setFeedType rebuilds it each time
     * the layout manager is replaced.
     */
    RecyclerViewPositions scrollTracker;
    /**
     * These three are refreshed on every scroll event and feed the near-end check that triggers
     * the next page.
     */
    int firstVisiblePosition;
    int visibleItemCount;
    int totalItemCount;
    private RecyclerView feedList;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Sort or listing kind passed through to the adapter and the slideshow; it is read from the
     * "idn" argument and may be null.
     */
    private MainActivity.SUBREDDIT subredditType;
    /**
     * Path of the current feed. Null is passed straight to the adapter, while an empty string
     * makes the first load wait, logged as "Waiting multi".
     */
    private String subredditName = null;
    private boolean isMultis = false;
    private int position;
    /**
     * Paging cursor returned by the adapter's callback; null means start from the first page.
     */
    private String afterId = null;
    /**
     * Set once the first load for the current view has started, so repeated visibility hints do
     * not reload; cleared again in onDestroyView and setSubreddit.
     */
    boolean loaded = false;
    /**
     * Item count seen when the last page arrived; loading stays true until the adapter reports
     * more items than this.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so no page request fires before the first load completes and the item count
     * grows.
     */
    private boolean loading = true;
    /**
     * Cleared when a page request starts and set again only when the callback reports a non-zero
     * count, which allows at most one pending next-page request.
     */
    private boolean hasMore = true;
    /**
     * How many items short of the end the first visible position may be before the next page is
     * requested.
     */
    private int visibleThreshold = 3;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Index window moved forward by one page per scroll-triggered load and kept in saved state.
     * With pageSize 25 it goes from 0..25 to 26..51 and then 52..77.
     */
    int pageSize = 25;
    int startIndex = 0;
    int endIndex = pageSize;
    private RunnableDelayHandler delayedTask;
    /**
     * Holds only contributions rebuilt from saved state. They are handed to the adapter on the
     * next load and cleared once that load completes.
     */
    private ArrayList<PublicContribution> contributions = new ArrayList<>();
    /**
     * First fully visible position from saved state; the feed scrolls back to it after the
     * restored items are shown.
     */
    private int scrollPosition;
    /**
     * Serialized listing JSON strings restored from saved state, given back to the adapter after
     * the first load.
     */
    private ArrayList<String> savedListings;


    /**
     * Stores the arguments under the keys "position", "idn", "subreddit" and "isMultis", which
     * onCreate reads back.
     */
    public static MainFragment newInstance(int position, MainActivity.SUBREDDIT subredditType,
                                           String subreddit, boolean isMultis)
    {
        MainFragment mainFragment = new MainFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putSerializable("idn", subredditType);
        b.putString("subreddit", subreddit);
        b.putBoolean("isMultis", isMultis);
        mainFragment.setArguments(b);
        return mainFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position", 0);
        // Checks for null before the cast, so a fragment created without a type keeps
        // subredditType null.
        subredditType = getArguments().getSerializable("idn") != null ?
                (MainActivity.SUBREDDIT) getArguments().getSerializable("idn") : null;
        subredditName = getArguments().getString("subreddit");
        isMultis = getArguments().getBoolean("isMultis");

        // Restores only if onSaveInstanceState wrote "lst", which it does only when the adapter
        // held at least one contribution.
        if (savedInstanceState != null) {
            String savedJson = savedInstanceState.getString("lst");
            if (savedJson != null) {
                Gson gson = new Gson();
                savedListings = gson.fromJson(savedJson, new TypeToken<ArrayList<String>>(){}.getType());
                contributions.clear();
                for(String listingJson : savedListings) {
                    Listing<PublicContribution> listing;
                    // Each saved string is a full listing JSON; its "data" node is parsed back
                    // into PublicContribution items and collected in order.
                    listing = new Listing<>(JrawUtils.fromString(listingJson).get("data"), PublicContribution.class);
                    contributions.addAll(listing);
                }
                scrollPosition = savedInstanceState.getInt("scrollpos", 0);
                startIndex = savedInstanceState.getInt("startIndex", 0);
                // Defaults to 0 here, unlike the initial pageSize, when the key is missing.
                endIndex = savedInstanceState.getInt("endIndex", 0);
                afterId = savedInstanceState.getString("afterId", null);
            }
        }
        // Cached for use by other code; the cast requires the host activity to be an
        // AppCompatActivity.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson gson = new Gson();
        // Skips saving an empty feed, so a fresh fragment after recreation loads from scratch
        // rather than restoring nothing.
        if (feedAdapter != null && feedAdapter.getContributions().size() > 0) {
            // Saves the adapter's loaded listings as a JSON array of strings, the format onCreate
            // parses back.
            outState.putString("lst", gson.toJson(feedAdapter.getLoadedFullNames()));
            // Uses the scroll tracker of the current layout manager, so the restored feed reopens
            // at the first item that was fully on screen.
            outState.putInt("scrollpos", scrollTracker.findFirstCompletelyVisiblePosition());
            outState.putInt("startIndex", startIndex);
            outState.putInt("endIndex", endIndex);
            outState.putString("afterId", afterId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        swipeRefresh = (SwipeRefreshLayout)
                rootView.findViewById(R.id.fragment_main_swipe_refresh_lst_feed);

        // configure the SwipeRefreshLayout
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // 100ms delay before reloading
                        new Handler().postDelayed(new Runnable() {
                            // Resets the paging cursor and the index window before a full reload
                            // into the large loading frame; the load callback stops the refresh
                            // spinner.
                            public void run() {
                                afterId = null;
                                feedAdapter.clearItems();
                                startIndex = 0;
                                endIndex = pageSize;
                                loadFeed(subredditName, loadingFrame, true);
                            }
                        }, 100);
                    }
                }
        );
        // The spinner cycles through the three theme colours, resolved to resource ids from the
        // current theme attributes.
        swipeRefresh.setColorSchemeResources(
                Defaults.getThemeColorResId(getActivity(), R.attr.themeColorPrimary),
                Defaults.getThemeColorResId(getActivity(), R.attr.themeColorSecondary),
                Defaults.getThemeColorResId(getActivity(), R.attr.themeColorThird)
        );

        feedList = (RecyclerView) rootView.findViewById(R.id.fragment_main_lst_feed);
        feedList.setItemAnimator(new FeedItemAnimator());
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastDy = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastDy = dy;
            }
        });
        // Tells RecyclerView that adapter changes do not alter its own size, which avoids a full
        // relayout on each item change.
        feedList.setHasFixedSize(true);

        loadingFrame = (FrameLayout) rootView.findViewById(R.id.loading_frame);
        smallLoadingFrame = (FrameLayout) rootView.findViewById(R.id.small_loading_frame);

        PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);

        // This listener does the paging and pauses image loading while the user scrolls.
        feedList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            ImageLoader iLoader;

            { // init
                iLoader = ImageLoader.getInstance();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Child count approximates how many items are on screen; layoutManager is always
                // set because setFeedType runs later in onCreateView.
                visibleItemCount = feedList.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                // GridLayoutManager extends LinearLayoutManager, so only the staggered grid takes
                // the else branch; it uses the first span's first visible position.
                if (layoutManager instanceof LinearLayoutManager) {
                    firstVisiblePosition = ((LinearLayoutManager) layoutManager)
                            .findFirstVisibleItemPosition();
                } else {
                    firstVisiblePosition = ((StaggeredGridLayoutManager) layoutManager)
                            .findFirstVisibleItemPositions(null)[0];
                }

                // A page is treated as arrived once the total grows past the previous total; only
                // then are further requests allowed.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: with 50 items and 10 on screen, 40 <= first + 3 holds once the first
                // visible position reaches 37, and the next page is requested.
                if (!loading && (totalItemCount - visibleItemCount) <=
                        (firstVisiblePosition + visibleThreshold)) {
                    // End has been reached
                    if (hasMore) {
                        hasMore = false;
                        // Advances the window one page, for example from 0..25 to 26..51; these
                        // indices are what onSaveInstanceState stores.
                        startIndex = endIndex + 1;
                        endIndex =  startIndex + pageSize;
                        // Uses the small bottom loading frame and does not clear, so the adapter
                        // appends after afterId.
                        loadFeed(subredditName, smallLoadingFrame, false);
                        // Set after loadFeed because the scroll path must stay blocked until the
                        // item count grows, even though loadFeed already sets it.
                        loading = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Images load while idle or settling and pause only while a finger drags the list.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Resume loading
                        iLoader.resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        iLoader.pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        iLoader.resume();
                        break;
                }
            }
        });

        // The feed type pref is stored as a string and parsed with Integer.valueOf, which throws
        // on a non-numeric value; the default is the list layout.
        int type = Integer.valueOf(Defaults.getExistingInstance().getContentPrefs().getString("feedType", String.valueOf(MainFeedAdapter.HOLDERTYPE.REDDIT.getValue())));

        feedAdapter = new MainFeedAdapter(getActivity(), feedList);

        feedList.setAdapter(feedAdapter);

        // Runs after the adapter exists, because setFeedType does nothing while feedAdapter is
        // null; this also creates the layout manager and scroll tracker.
        setFeedType(type, false);

        setHasOptionsMenu(true);
        // onCreateView runs after onCreate, so these values replace any indices restored there.
        startIndex = 0;
        endIndex = pageSize;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a page becoming visible triggers its first load. Pages a pager creates off screen
        // wait until they are shown.
        if (isVisibleToUser) {
            if (getView() == null) {
                // The hint can arrive before onCreateView, so the task checks again every 100 ms
                // until a view exists and then starts the load on the main thread.
                delayedTask = new RunnableDelayHandler(new Runnable() {
                    @Override
                    public void run() {
                        if(getView() == null)
                            delayedTask.postWithDelay(100);
                        else {
                            // The loaded check inside the task keeps a hint that arrives while the
                            // task is pending from starting a second load.
                            if (!loaded) {
                                loaded = true;
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Loads for a null name or any non-empty name. An empty
                                        // string means the feed is not known yet, so nothing loads
                                        // until setSubreddit or loadSubreddit supplies one.
                                        if(subredditName == null || !subredditName.equals("")) {
                                            loadFeed(subredditName, loadingFrame, true);
                                        } else {
                                            Log.d("MainFragment", "Waiting multi");
                                        }
                                        // Lets MainActivity hand any pending shared content to
                                        // this page once it is active.
                                        if (getActivity() != null)
                                            ((MainActivity)getActivity()).applyPendingShare(MainFragment.this);
                                    }
                                });
                            }
                        }
                    }
                });
                delayedTask.postWithDelay(100);
            } else {
                if (!loaded) {
                    loaded = true;
                    if(subredditName == null || !subredditName.equals("")) {
                        loadFeed(subredditName, loadingFrame, true);
                    } else {
                        Log.d("MainFragment", "Waiting multi");
                    }
                    if (getActivity() != null)
                        ((MainActivity)getActivity()).applyPendingShare(this);
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Releases thumbnails held for the old view; resetting loaded lets the next visibility
        // hint load again into the new view.
        feedAdapter.clearThumbnailCache();
        super.onDestroyView();
        loaded = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Falls back to the current activity when this fragment's own activity is missing or is
        // not a MainActivity.
        if(subreddit == null && getActivity() != null && getActivity() instanceof MainActivity)
            subreddit = ((MainActivity)getActivity()).getSubreddit();
        else if(subreddit == null && BaseActivity.getCurrentActivity() != null && BaseActivity.getCurrentActivity() instanceof MainActivity)
            subreddit = ((MainActivity)BaseActivity.getCurrentActivity()).getSubreddit();

        MenuItem itemToShow = menu.findItem(R.id.menu_main_action_mod_options);
        if (subreddit != null) {
            // The moderation item is shown only when the subreddit data includes
            // "user_is_moderator" and it reports true; in every other case, including no
            // subreddit, it is hidden.
            if(subreddit.getDataNode().has("user_is_moderator")) {
                if (subreddit.isUserModerator()) {
                    itemToShow.setVisible(true);
                } else {
                    itemToShow.setVisible(false);
                }
            } else {
                itemToShow.setVisible(false);
            }
        } else {
            itemToShow.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_main, menu);
        Drawable addDrawable = menu.findItem(R.id.menu_main_action_add_post).getIcon();
        // Tints the add-post icon with the toolbar foreground colour so it matches the theme.
        addDrawable.setColorFilter(Defaults.getThemeColor(BaseActivity.getCurrentActivity(), R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);

        MenuItem item = menu.findItem(R.id.menu_main_action_login);
        // The login item acts as a toggle, so its title reflects the current account state
        // whenever the menu is built.
        if(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT))
            item.setTitle(R.string.menu_main_logout);
        else
            item.setTitle(R.string.menu_main_login);

        MenuItem itemHistory = menu.findItem(R.id.menu_main_action_off_record);
        // "historyOnOff" defaults to true; the title names the action the tap will take, not the
        // current state.
        if(Defaults.getExistingInstance().getContentPrefs().getBoolean("historyOnOff", true))
            itemHistory.setTitle(R.string.menu_main_off_record);
        else
            itemHistory.setTitle(R.string.menu_main_on_record);

        SearchManager searchManager = (SearchManager) BaseActivity.getCurrentActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.menu_main_action_search);
        searchView = (SearchView) menu.findItem(R.id.menu_main_action_search).getActionView();
        // Searchable info comes from the current activity's component, and this fragment receives
        // the submitted queries.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(BaseActivity.getCurrentActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_main_action_add_post:
                // When the add-post screen cannot open (not logged in or already visible), the
                // item falls through to the default handling.
                if(!openAddPostFragment(null, 0)) return super.onOptionsItemSelected(item);
                break;
            case R.id.menu_main_action_choose_pane:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Dialog rows map in order to list, card, grid and staggered grid, and any other
                // index falls back to list. The choice applies to all feed pages and clears their
                // recycled views.
                builder.setItems(R.array.menu_main_choose_pane_arr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // List
                                setFeedTypeForAll(MainFeedAdapter.HOLDERTYPE.REDDIT.getValue(), true);
                                break;
                            case 1: // Card
                                setFeedTypeForAll(MainFeedAdapter.HOLDERTYPE.CARD.getValue(), true);
                                break;
                            case 2: // Grid
                                setFeedTypeForAll(MainFeedAdapter.HOLDERTYPE.GRID.getValue(), true);
                                break;
                            case 3: // Staggered Grid
                                setFeedTypeForAll(MainFeedAdapter.HOLDERTYPE.S_GRID.getValue(), true);
                                break;
                            default:
                                setFeedTypeForAll(MainFeedAdapter.HOLDERTYPE.REDDIT.getValue(), true);
                                break;
                        }
                    }
                });
                builder.setTitle(R.string.menu_main_choose_pane);
                builder.show();
                break;
            case R.id.menu_main_action_slideshow:
                Gson gson = new Gson();
                Intent slideshowintent = new Intent(activity, InfiniteViewPagerActivity.class);
                ArrayList<CommonData> commons;
                // When "start from visible" is enabled, the slideshow drops the items scrolled
                // past; with a first fully visible position of 3, the first three contributions
                // are removed before conversion.
                if(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_slideshow_start_from_visible", false)) {
                    commons = InfiniteViewPagerActivity.toCommonDataList(activity, feedAdapter.getContributions());
                } else {
                    int start = scrollTracker.findFirstCompletelyVisiblePosition();
                    ArrayList<PublicContribution> visibleContributions = new ArrayList<>(feedAdapter.getContributions());
                    for(int i = 0; i < start; i++)
                        visibleContributions.remove(0);
                    commons = InfiniteViewPagerActivity.toCommonDataList(activity, visibleContributions);
                }
                // Contributions are converted to CommonData and passed as JSON along with the feed
                // name and sort, so the slideshow can keep paging the same feed.
                slideshowintent.putExtra(InfiniteViewPagerActivity.EXTRA_VALS, gson.toJson(commons));
                slideshowintent.putExtra(InfiniteViewPagerActivity.EXTRA_SUBREDDIT, subredditName);
                slideshowintent.putExtra(InfiniteViewPagerActivity.EXTRA_SORT, subredditType);
                activity.startActivity(slideshowintent);
                break;
            case R.id.menu_main_action_refresh:
                // Same reset as the swipe gesture, but it shows the refresh spinner by hand
                // because no swipe started it.
                afterId = null;
                feedAdapter.clearItems();
                startIndex = 0;
                endIndex = pageSize;
                swipeRefresh.setRefreshing(true);
                loadFeed(subredditName, loadingFrame, true);
                break;
            case R.id.menu_main_action_history:
                Intent in = new Intent(activity, HistoryActivity.class);
                startActivity(in);
                break;
            case R.id.menu_main_action_info:
                DrawerLayout drawerLayoutInfo = ((MainActivity)activity).getDrawerLayout();
                // A drawer locked closed has no info to show; the snackbar is shown and the item
                // counts as handled without the default handling.
                if (drawerLayoutInfo.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    Defaults.makeSnackbar(R.string.no_info, Snackbar.LENGTH_SHORT).show();
                    return true;
                }
                if (drawerLayoutInfo.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayoutInfo.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayoutInfo.openDrawer(Gravity.RIGHT);
                }
                break;
            case R.id.menu_main_action_login:
                if(!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Defaults.getExistingInstance().showLoginDialog(activity);
                } else {
                    // Logging out revokes both tokens in the background, clears the stored login
                    // and restarts MainActivity with CLEAR_TOP.
                    final RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                    final Credentials credentials = Defaults.getExistingInstance().getCredentials();
                    // Revocation runs in the background because it makes network calls. The stored
                    // login is cleared at once, without waiting for the revocation result.
                    Defaults.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            reddit.getOAuthHelper().revokeRefreshToken(credentials);
                            reddit.getOAuthHelper().revokeAccessToken(credentials);
                        }
                    });
                    SharedPreferences preferences = activity.getSharedPreferences("logindata", Context.MODE_PRIVATE);
                    preferences.edit().putString("logindatareddit", null).apply();
                    Intent intent = new Intent(activity, MainActivity.class);
                    // CLEAR_TOP restarts MainActivity over the existing one so the UI rebuilds in
                    // the logged-out state.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.menu_main_action_private_messages:
                if(!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent messageintent = new Intent(activity, MessageActivity.class);
                    // Both account screens need the authenticated user name, so they are refused
                    // with a snackbar when not logged in.
                    messageintent.putExtra("bundleAuthorExtra", Defaults.getExistingInstance().getUserClient().getAuthenticatedUser());
                    startActivity(messageintent);
                }
                break;
            case R.id.menu_main_action_account:
                if(!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent profileintent = new Intent(activity, UserProfileActivity.class);
                    profileintent.putExtra("authorextra", Defaults.getExistingInstance().getUserClient().getAuthenticatedUser());
                    startActivity(profileintent);
                }
                break;
            case R.id.menu_main_action_filters:
                Intent filterintent = new Intent(activity, FilterActivity.class);
                startActivity(filterintent);
                break;
            case R.id.menu_main_action_off_record:
                SharedPreferences preferences = Defaults.getExistingInstance().getContentPrefs();
                // Flips the history pref and sets the title to the opposite action;
                // onCreateOptionsMenu uses the same mapping when the menu is rebuilt.
                if(preferences.getBoolean("historyOnOff", true)) {
                    preferences.edit().putBoolean("historyOnOff", false).apply();
                    (item).setTitle(R.string.menu_main_on_record);
                } else {
                    preferences.edit().putBoolean("historyOnOff", true).apply();
                    (item).setTitle(R.string.menu_main_off_record);
                }
                break;
            case R.id.menu_main_action_mod_options:
                AlertDialog.Builder builderMods = new AlertDialog.Builder(activity);
                // Entry ids 0 to 4 follow insertion order, so a row index equals its id and is
                // passed as the ModActivity page to open.
                final ArrayList<IdNameData> items = new ArrayList<>();
                items.add(new IdNameData(0, activity.getResources().getString(R.string.moderation_queue)));
                items.add(new IdNameData(1, activity.getResources().getString(R.string.reports)));
                items.add(new IdNameData(2, activity.getResources().getString(R.string.spam)));
                items.add(new IdNameData(3, activity.getResources().getString(R.string.edited)));
                items.add(new IdNameData(4, activity.getResources().getString(R.string.unmoderated_links)));

                CharSequence[] listItems = new CharSequence[items.size()];
                for(int i = 0; i < items.size(); i++)
                    listItems[i] = items.get(i).toString();

                builderMods.setItems(listItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        IdNameData item = items.get(which);
                        if(item.id == 0) {
                            Intent intent = new Intent(activity, ModActivity.class);
                            intent.putExtra("subredditextra", subredditName);
                            intent.putExtra("topageextra", 0);
                            startActivity(intent);
                        } else if(item.id == 1) {
                            Intent intent = new Intent(activity, ModActivity.class);
                            intent.putExtra("subredditextra", subredditName);
                            intent.putExtra("topageextra", 1);
                            startActivity(intent);
                        } else if(item.id == 2) {
                            Intent intent = new Intent(activity, ModActivity.class);
                            intent.putExtra("subredditextra", subredditName);
                            intent.putExtra("topageextra", 2);
                            startActivity(intent);
                        } else if(item.id == 3) {
                            Intent intent = new Intent(activity, ModActivity.class);
                            intent.putExtra("subredditextra", subredditName);
                            intent.putExtra("topageextra", 3);
                            startActivity(intent);
                        } else if(item.id == 4) {
                            Intent intent = new Intent(activity, ModActivity.class);
                            intent.putExtra("subredditextra", subredditName);
                            intent.putExtra("topageextra", 4);
                            startActivity(intent);
                        }
                    }
                });
                builderMods.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the layout to every MainFragment attached to the activity, so all feed pages switch
     * together; nothing happens outside MainActivity.
     */
    private void setFeedTypeForAll(int type, boolean clearCache) {
        if(activity instanceof MainActivity) {
            List<Fragment> frags = ((MainActivity)activity).getSupportFragmentManager().getFragments();
            for (Fragment frag : frags)
                if (frag instanceof MainFragment)
                    ((MainFragment) frag).setFeedType(type, clearCache);
        }
    }

    /**
     * Does nothing before onCreateView has built the adapter. Otherwise it clears the image disk
     * and memory caches on every call, whatever clearCache says.
     */
    public void setFeedType(int type, boolean clearCache) {
        if(feedAdapter != null) {
            if(ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
            }

            if(type == MainFeedAdapter.HOLDERTYPE.REDDIT.getValue()) {
                feedAdapter.setHolderType(MainFeedAdapter.HOLDERTYPE.REDDIT);
                layoutManager = new LinearLayoutManager(activity);
                feedList.setLayoutManager(layoutManager);
            } else if (type == MainFeedAdapter.HOLDERTYPE.CARD.getValue()) {
                feedAdapter.setHolderType(MainFeedAdapter.HOLDERTYPE.CARD);
                layoutManager = new LinearLayoutManager(activity);
                feedList.setLayoutManager(layoutManager);
            } else if (type == MainFeedAdapter.HOLDERTYPE.GRID.getValue()) {
                feedAdapter.setHolderType(MainFeedAdapter.HOLDERTYPE.GRID);
                // The plain grid uses a GridLayoutManager with a single span.
                layoutManager = new GridLayoutManager(activity, 1);
                feedList.setLayoutManager(layoutManager);
            } else {
                feedAdapter.setHolderType(MainFeedAdapter.HOLDERTYPE.S_GRID);
                // The staggered grid takes its column count from a resource, and the gap strategy
                // moves items between spans to fill holes left by uneven heights.
                int grid = activity.getResources().getInteger(R.integer.fragment_main_grid_count);
                layoutManager = new StaggeredGridLayoutManager(grid, StaggeredGridLayoutManager.VERTICAL);
                ((StaggeredGridLayoutManager) layoutManager).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
                feedList.setLayoutManager(layoutManager);
            }
            // The tracker is rebuilt after each swap because the saved scroll position and
            // slideshow start depend on the current layout manager.
            scrollTracker = RecyclerViewPositions.create(feedList);
            if(clearCache) {
                // Swapping the adapter for itself with removal, then clearing the recycled pool,
                // drops view holders built for the old holder type so none is rebound in the new
                // layout.
                feedList.swapAdapter(feedAdapter, true);
                feedList.getRecycledViewPool().clear();
                feedAdapter.notifyDataSetChanged();
            }
        }
    }


    public FrameLayout getLoadingFrame() {
        return loadingFrame;
    }

    /**
     * Every feed request goes through here. A name different from the current non-null one forces
     * a clear, so pages of two feeds never mix; a null current name forces nothing.
     */
    private void loadFeed(final String sr, FrameLayout fl, boolean clear) {
        if (subredditName != null && !subredditName.equals(sr))
            clear = true;
        subredditName = sr;
        if(clear) {
            afterId = null;
            feedAdapter.clearItems();
        }

        // Blocks the scroll listener from requesting another page until the callback clears it or
        // the item count grows.
        loading = true;
        // Restored contributions are passed along so the first load after recreation can show
        // them; the callback clears them afterwards.
        feedAdapter.loadOrAppend(subredditName, subredditType, afterId, fl,
                contributions, new IGenericOnComplete() {
                    @Override
                    public void onComplete(Object obj) {
                        // The result is a String array. result[0] null means nothing more to load.
                        // "nosub" stops paging. "search" opens search results with result[1] as the
                        // subreddit. Any other value is the next after id, and result[1] must then
                        // parse as an integer; Integer.valueOf throws on anything else.
                        String[] result = (String[])obj;
                        if(result[0] != null) {
                            if(result[0].equals("nosub")) {
                                hasMore = false;
                            } else if(result[0].equals("search")) {
                                hasMore = false;
                                if(sr != null) {
                                    Intent intent = new Intent(activity, SearchResultActivity.class);
                                    intent.putExtra("query", sr);
                                    intent.putExtra("type", SearchResultActivity.MODE_JSON);
                                    intent.putExtra("sr", result[1]);
                                    if(activity != null)
                                        activity.startActivityForResult(intent, 0);
                                }
                            } else {
                                afterId = result[0];
                                // A count of 0 in result[1] stops paging; any other value lets the
                                // scroll listener fetch the next page from afterId.
                                if (Integer.valueOf(result[1]) != 0)
                                    hasMore = true;
                                else
                                    hasMore = false;
                            }
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                        } else {
                            hasMore = false;
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                        }

                        // Runs only for the first load after a restore: it scrolls to the saved
                        // position, hands back the saved listing names, and empties both lists so
                        // later loads skip this block.
                        if(contributions != null && contributions.size() > 0) {
                            feedList.scrollToPosition(scrollPosition);
                            feedAdapter.addLoadedFullNames(savedListings);
                            savedListings.clear();
                            contributions.clear();
                        }
                    }
                });
    }

    /**
     * Keeps only names that start with "/", trimmed of trailing spaces. For example "/r/pics "
     * becomes "/r/pics", while "pics", " /r/pics" or an empty string become null before loading.
     */
    public void loadSubreddit(String sr, Subreddit subreddit, boolean clear) {
        this.subreddit = subreddit;
        if(sr != null && sr.compareTo("") != 0)  {
            if(sr.startsWith("/"))
                sr = sr.trim();
            else
                sr = null;
        } else
            sr = null;
        loadFeed(sr, loadingFrame, clear);
    }

    /**
     * Resets the loaded flag and subreddit model without loading. The next visibility hint loads
     * the new name, and the menu fetches the model again.
     */
    public void setSubreddit(String sr) {
        loaded = false;
        this.subredditName = sr;
        subreddit = null;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns true only after the add-post fragment transaction is queued. It returns false when
     * not logged in or when an add-post fragment is already visible.
     */
    public boolean openAddPostFragment(@Nullable String text, int type) {
        if(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            List<Fragment> frags = getFragmentManager().getFragments();
            for (Fragment frag : frags) {
                if(frag instanceof AddPostFragment) {
                    if(frag.isVisible())
                        return false;
                }
            }

            if (subreddit == null && activity != null && activity instanceof MainActivity)
                subreddit = (((MainActivity) activity).getSubreddit());

            if (subreddit != null) {
                // Uses the subreddit's custom submit button labels when present; otherwise
                // AddPostFragment gets null for each.
                String subredditLinkLabel = subreddit.getDataNode().get("submit_link_label") != null ? subreddit.getDataNode().get("submit_link_label").textValue() : null;
                String subredditTextLabel = subreddit.getDataNode().get("submit_text_label") != null ? subreddit.getDataNode().get("submit_text_label").textValue() : null;

                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state, where a plain commit would throw.
                getFragmentManager().beginTransaction()
                        .add(R.id.activity_main_fragment_container, AddPostFragment.newInstance(
                                subredditName, subredditLinkLabel, subredditTextLabel, text, type),
                                "addpostfragmenttag")
                        .addToBackStack("addpostfragment")
                        .commitAllowingStateLoss();
            } else {
                getFragmentManager().beginTransaction()
                        .add(R.id.activity_main_fragment_container, AddPostFragment.newInstance(
                                subredditName, null, null, text, type),
                                "addpostfragmenttag")
                        .addToBackStack("addpostfragment")
                        .commitAllowingStateLoss();
            }
        } else {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 belongs to the search screens started here and in loadFeed; a returned
        // "tosubreddit" switches the drawer to that subreddit.
        if(requestCode == 0 && data != null && data.getStringExtra("tosubreddit") != null) {
            DrawerFragment.SelectSubreddit(data.getStringExtra("tosubreddit"), null);
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        String q;
        try {
            // The query is URL-encoded first, so "cat pics" is sent as "cat+pics"; if encoding
            // fails, the exception is logged and false leaves the default search handling in
            // place.
            q = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Telemetry.logException(e, new Object[0]);
            return false;
        }
        final String queryValue = q;

        // Without a current feed name, the search runs at once with no subreddit. Otherwise a
        // dialog asks whether to limit it to the current subreddit.
        if(subredditName == null) {
            Intent intent = new Intent(activity, SearchResultActivity.class);
            intent.putExtra("query", q);
            intent.putExtra("sr", subredditName);
            startActivityForResult(intent, 0);
            // Collapses the expanded search view after launching, so the toolbar is back to normal
            // when the user returns.
            Defaults.runOnMainThread(new Runnable() {
                public void run() {
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                }
            });

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            final CheckBox subredditCheckBox = new CheckBox(activity);
            subredditCheckBox.setGravity(Gravity.CENTER);
            subredditCheckBox.setText(getResources().getString(R.string.search_in, subredditName));
            alertDialogBuilder.setView(subredditCheckBox);

            alertDialogBuilder.setPositiveButton(R.string.search_small, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, SearchResultActivity.class);
                    intent.putExtra("query", queryValue);
                    // The checkbox starts unchecked, so searching everywhere is the default unless
                    // the user ticks it.
                    intent.putExtra("sr", subredditCheckBox.isChecked() ? subredditName : null);
                    startActivityForResult(intent, 0);
                    Defaults.runOnMainThread(new Runnable() {
                        public void run() {
                            if (!searchView.isIconified()) {
                                searchView.setIconified(true);
                                MenuItemCompat.collapseActionView(searchMenuItem);
                            }
                        }
                    });
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; searching happens
        // only on submit.
        return false;
    }

    @Override
    public boolean onKeyEvent(int type, KeyEvent event) {
        // Consumes no key events, so the caller's own handling proceeds.
        return false;
    }

}
