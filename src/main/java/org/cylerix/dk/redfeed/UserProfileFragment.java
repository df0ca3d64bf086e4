/*
 * Shows one paginated feed of a user's contributions for a single USERPROFILE tab. newInstance
 * packs the tab position, type and author into arguments that onCreate reads back, and
 * onCreateView wires a swipe-to-refresh list to a UserContributionAdapter and starts the first
 * load. loadFeed asks the adapter for the page after nextPageToken, using the filters it reads
 * from the host UserProfileActivity at that moment. Its completion callback stores the next token
 * and whether more pages exist. The scroll listener uses loadingMore, hasMorePages and
 * previousItemCount to gate next-page requests, so a new one starts only after the previous page
 * has arrived.
 */
package org.cylerix.dk.redfeed;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.cylerix.dk.redfeed.adapter.UserContributionAdapter;
import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;
import org.cylerix.dk.redfeed.shared.KeyEventListener;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;

public class UserProfileFragment extends BaseFragment implements KeyEventListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private UserContributionAdapter feedAdapter;
    private LinearLayoutManager layoutManager;
    private View rootView;
    private String nextPageToken;
    private FrameLayout loadingFrame;
    private FrameLayout smallLoadingFrame;
    private String author;
    private org.cylerix.dk.redfeed.UserProfileActivity.USERPROFILE profileType;

    /**
     * Never consumes key events; returning false leaves them to the caller.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Item count recorded when the last page arrived; a larger count seen in onScrolled marks the
     * pending page as loaded.
     */
    private int previousItemCount = 0;
    private boolean loadingMore = true;
    private boolean hasMorePages = true;
    /**
     * How close to the end of the list, in items, the next page is requested.
     */
    private int visibleThreshold = 3;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    int pageSize = 25;
    int offset = 0;
    int nextOffset = pageSize;

    public UserProfileFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position = getArguments().getInt("position");
        profileType = (org.cylerix.dk.redfeed.UserProfileActivity.USERPROFILE) getArguments().getSerializable("idn");
        author = getArguments().getString("author");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_main_swipe_refresh_lst_feed);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Runs 100 ms after the pull, on the main thread's handler. It drops the page
                // token and the adapter's items, then reloads the first page under the full-screen
                // loading frame.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        nextPageToken = null;
                        feedAdapter.clear();
                        offset = 0;
                        nextOffset = pageSize;
                        loadFeed(author, loadingFrame, true);
                    }
                }, 100);
            }
        });

        swipeRefresh.setColorSchemeResources(Defaults.getThemeColorResId(activity, R.attr.themeColorPrimary),
                Defaults.getThemeColorResId(activity, R.attr.themeColorSecondary),
                Defaults.getThemeColorResId(activity, R.attr.themeColorThird));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_main_lst_feed);
        recyclerView.setItemAnimator(new FeedItemAnimator());
        recyclerView.setHasFixedSize(true);
        loadingFrame = (FrameLayout) rootView.findViewById(R.id.loading_frame);
        smallLoadingFrame = (FrameLayout) rootView.findViewById(R.id.small_loading_frame);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = UserProfileFragment.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // loadingMore stays true until the adapter's item count grows past
                // previousItemCount, so scroll events during a pending request do not start
                // another one.
                if (loadingMore) {
                    if (totalItemCount > previousItemCount) {
                        loadingMore = false;
                        previousItemCount = totalItemCount;
                    }
                }

                // Near the end of the list: request the next page
                if (!loadingMore && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // Worked example: with 25 items, 8 children on screen and the first visible at
                    // position 15, 25 - 8 = 17 is at most 15 + 3 = 18, so the next page is
                    // requested. hasMorePages is cleared before the request so only the completion
                    // callback can re-enable paging, and it stays false when the server reports no
                    // further page.
                    if (!hasMorePages) {
                        return;
                    }
                    hasMorePages = false;

                    offset = nextOffset + 1;
                    nextOffset = offset + pageSize;
                    // Follow-up pages show the small loading frame instead of the full one and
                    // keep the items already loaded, since resetFeed is false.
                    loadFeed(author, smallLoadingFrame, false);
                    loadingMore = true;
                }
            }
        });

        int mainFeedAdapterType = Integer.valueOf(Defaults.getExistingInstance().getContentPrefs().getString("feedType", String.valueOf(MainFeedAdapter.HOLDERTYPE.S_GRID.getValue())));
        feedAdapter = new UserContributionAdapter(activity, recyclerView);

        recyclerView.setAdapter(feedAdapter);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        loadFeed(author, loadingFrame, true);
        setHasOptionsMenu(true);
        offset = 0;
        nextOffset = pageSize;
        return rootView;
    }

    private void loadFeed(String author, FrameLayout layer, boolean resetFeed) {
        // Switching to a different author always forces a reset, whatever resetFeed says; a null
        // current author does not.
        if (this.author != null && !this.author.equals(author)) {
            resetFeed = true;
        }
        this.author = author;
        // A null token makes the adapter start again from the first page.
        if (resetFeed) {
            nextPageToken = null;
            feedAdapter.clear();
        }
        loadingMore = true;
        // The filters are read from the host activity at call time, so this fragment must be
        // hosted by UserProfileActivity or the cast fails.
        RedditAnonClient.SORTED_BY_PROFILE sort = ((UserProfileActivity) activity).getSortBy();
        RedditAnonClient.FROM_TIME time = ((UserProfileActivity) activity).getFromTime();
        RedditAnonClient.GILDINGS gildings = ((UserProfileActivity) activity).getGildings();
        feedAdapter.loadContributions(this.author, profileType, nextPageToken, sort, time, gildings, layer, new IGenericOnComplete() {
            @Override public void onComplete(Object attachment) {
                // [0]: token of the next page, [1]: non-zero while more pages exist
                String[] data = (String[]) attachment;
                nextPageToken = data[0];
                // data[1] must hold a decimal integer string; any non-zero value re-enables paging
                // for the scroll listener.
                if (Integer.valueOf(data[1]) != 0) {
                    hasMorePages = true;
                } else {
                    hasMorePages = false;
                }
                loadingMore = false;
                // Also ends the pull-to-refresh indicator that onRefresh started.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Always loads into the full-size loading frame; UserProfileActivity calls this when a filter
     * spinner changes.
     */
    public void reloadFeed(String author, boolean resetFeed) {
        loadFeed(author, loadingFrame, resetFeed);
    }


    /**
     * The argument keys here must match those read in onCreate. UserProfileActivity looks this
     * method up by reflection, so its signature must stay (int, USERPROFILE, String).
     */
    public static UserProfileFragment newInstance(int pos,
                                                  org.cylerix.dk.redfeed.UserProfileActivity.USERPROFILE profileType,
                                                  String author) {
        UserProfileFragment result = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putInt("position", pos);
        args.putSerializable("idn", profileType);
        args.putString("author", author);
        result.setArguments(args);
        return result;
    }

}
