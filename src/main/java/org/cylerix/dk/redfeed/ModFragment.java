/*
 * Shows one subreddit's moderator contributions, for the moderator value given in the arguments,
 * in a scrolling list with pull-to-refresh and endless paging. newInstance packs position,
 * moderator and subreddit into the arguments, and onCreate reads them back. onCreateView builds
 * the views and the adapter and then starts the first load. Each load goes through loadFeed, which
 * hands the stored after token to the adapter; its callback stores the next token and sets hasMore
 * to say whether scrolling may fetch again. refreshFeed and loadFeed need onCreateView to have run
 * first, because they use the adapter and refresh layout it creates.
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

import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.adapter.ModContributionAdapter;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;
import org.cylerix.dk.redfeed.shared.KeyEventListener;

/**
 * Lists moderator contributions for one subreddit. Pages are chained through the after token that
 * ModContributionAdapter hands back. Key events are received but never consumed.
 */
public class ModFragment extends BaseFragment implements KeyEventListener {

  /**
   * Item count recorded when the scroll listener last left the initial-load state; the listener
   * only clears initialLoad itself once the list holds more items than this.
   */
  private int previousItemCount = 0;
  private boolean initialLoad = true;
  /**
   * Set false before each scroll-triggered request and set true again by loadFeed's callback only
   * when that page brought items, so an empty page stops paging until a later load returns items.
   */
  private boolean hasMore = true;
  /**
   * How close to the end of the list the user must scroll before the next page is requested; see
   * the worked numbers in onScrolled.
   */
  private int visibleThreshold = 3;
  int childCount;
  int itemCount;
  int firstVisibleItem;
  int pageSize = 25;
  int pageStart = 0;
  /**
   * Field initializers run in order, so pageEnd starts at pageSize, 25; scrolling moves this
   * window forward, and both refresh and onCreateView set it back to 0..25.
   */
  int pageEnd = pageSize;

  private ModActivity.MODERATOR moderator;
  private View rootView;
  private SwipeRefreshLayout swipeRefreshLayout;
  private RecyclerView feedList;
  private FrameLayout loadingFrame, smallLoadingFrame;
  private LinearLayoutManager layoutManager;
  private String subreddit;
  private ModContributionAdapter adapter;
  /**
   * Paging cursor handed to the adapter: null asks for the first page, and each completed load
   * replaces it with the token the adapter returns.
   */
  private String afterToken;

  @Override
  public boolean onKeyEvent(int keyCode, KeyEvent event) {
    return false;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments().getInt("position");
    // The keys match those written by newInstance; the cast needs the stored value to be a
    // ModActivity.MODERATOR.
    moderator = (ModActivity.MODERATOR) getArguments().getSerializable("idn");
    subreddit = getArguments().getString("subreddit");
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_main, container, false);
    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_main_swipe_refresh_lst_feed);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Resets and reloads 100 ms later through a Handler bound to the thread running onRefresh;
        // clearing the token and the adapter first makes the reload start again from the first
        // page.
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            afterToken = null;
            adapter.clear();
            pageStart = 0;
            pageEnd = pageSize;
            loadFeed(subreddit, loadingFrame, true);
          }
        }, 100L);
      }
    });
    swipeRefreshLayout.setColorSchemeResources(Defaults.getThemeColorResId(activity, R.attr.themeColorPrimary),
            Defaults.getThemeColorResId(activity, R.attr.themeColorSecondary), Defaults.getThemeColorResId(activity, R.attr.themeColorThird));
    feedList = (RecyclerView) rootView.findViewById(R.id.fragment_main_lst_feed);
    feedList.setItemAnimator(new FeedItemAnimator());
    feedList.setHasFixedSize(true);
    loadingFrame = (FrameLayout) rootView.findViewById(R.id.loading_frame);
    smallLoadingFrame = (FrameLayout) rootView.findViewById(R.id.small_loading_frame);
    feedList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        childCount = feedList.getChildCount();
        itemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // After a load, the listener waits until the adapter holds more items than before; for
        // example, previousItemCount 0 and 25 items after the first page clear initialLoad and
        // record 25.
        if (initialLoad) {
          if (itemCount > previousItemCount) {
            initialLoad = false;
            previousItemCount = itemCount;
          }
        }
        // load the next page when nearing the end of the list
        if (!initialLoad) {
          // With 25 items, 6 on screen and item 16 first visible, 25 - 6 = 19 is not above 16 + 3
          // = 19, so the next page is fetched.
          if ((itemCount - childCount <= firstVisibleItem + visibleThreshold) && hasMore) {
            // Cleared before the request so that later scroll events cannot start a second page
            // request before the callback answers.
            hasMore = false;
            // For example, the window 0..25 moves to 26..51.
            pageStart = pageEnd + 1;
            pageEnd = pageStart + pageSize;
            loadFeed(subreddit,smallLoadingFrame,false);
            // Makes the listener ignore scrolling until the list grows past previousItemCount or
            // the callback clears the flag.
            initialLoad = true;
          }
        }
      }
    });
    Integer.valueOf(Defaults.getExistingInstance().getContentPrefs().getString("feedType",
            (String.valueOf(MainFeedAdapter.HOLDERTYPE.S_GRID.getValue()))));
    // Created before the first loadFeed call, which clears the adapter and loads through it.
    adapter = new ModContributionAdapter(activity,feedList);
    feedList.setAdapter(adapter);
    layoutManager = new LinearLayoutManager(activity);
    feedList.setLayoutManager(layoutManager);
    // forceRefresh true starts from an empty list and a null token.
    loadFeed(subreddit, loadingFrame, true);
    setHasOptionsMenu(true);
    pageStart = 0;
    pageEnd = pageSize;
    return rootView;
  }

  private void loadFeed(String subreddit, FrameLayout layout, boolean forceRefresh) {
    // A subreddit different from the stored one forces a refresh, so its pages are not appended to
    // the old list; when no subreddit is stored, nothing is forced here.
    if (this.subreddit!=null) {
      if (!this.subreddit.equals(subreddit)) {
        forceRefresh = true;
      }
    }
    this.subreddit = subreddit;
    if (forceRefresh) {
      afterToken = null;
      adapter.clear();
    }
    initialLoad = true;
    adapter.loadContributions(this.subreddit, moderator, afterToken, layout, new IGenericOnComplete(){
      @Override public void onComplete(Object returnObject) {
        // [0] = after token, [1] = number of items loaded
        String[] tokenCount  = (String[])returnObject;
        afterToken = tokenCount[0];
        // Integer.valueOf throws NumberFormatException for a non-numeric count, and the callback
        // would then stop before hasMore and the refresh spinner are updated.
        int itemCount = Integer.valueOf(tokenCount[1]);
        if (itemCount!=0) {
          hasMore = true;
        }
        else {
          hasMore = false;
        }
        initialLoad = false;
        swipeRefreshLayout.setRefreshing(false);
      }
    });

  }

  /**
   * With the stored subreddit and forceReload false, this appends the page after the stored token;
   * a different subreddit restarts from the first page.
   */
  public void refreshFeed(String targetSub, boolean forceReload) {
    loadFeed(targetSub,loadingFrame,forceReload);
  }

  /**
   * Builds the fragment with the three arguments that onCreate reads back.
   */
  public static ModFragment newInstance(int position, ModActivity.MODERATOR moderator, String subreddit) {
    ModFragment f = new ModFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putSerializable("idn", moderator);
    args.putString("subreddit",subreddit);
    f.setArguments(args);
    return f;
  }

}
