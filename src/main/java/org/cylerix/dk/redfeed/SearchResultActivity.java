/*
 * Shows search results for the query from the launching intent in one of four forms: mixed
 * subreddit and post sections, posts with a chosen sort and time, pages of subreddits, or a
 * listing passed in as JSON. onCreate reads the query, the "sr" extra and the mode, then wires the
 * toolbar, both spinners, pull-to-refresh and the scroll listener before calling loadResults once.
 * loadResults picks a fetch by mode and login state and appends to the shared SearchResultAdapter.
 * Where it pages, it stores the full name of the last result as afterToken for the next request.
 * The scroll listener and the load callbacks share hasMore and initialLoad to decide when another
 * page may be requested, and changing either spinner switches the screen to MODE_SORT.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import net.dean.jraw.Endpoints;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Thing;
import net.dean.jraw.models.meta.Model;

import org.cylerix.dk.redfeed.adapter.SearchResultAdapter;
import org.cylerix.dk.redfeed.data.reddit.MoreButton;
import org.cylerix.dk.redfeed.data.reddit.TitleBar;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;
import org.cylerix.dk.redfeed.shared.Telemetry;

public class SearchResultActivity extends BaseActivity {

  /**
   * Values of the "type" extra and of searchType; loadResults compares against these, and an
   * unknown value loads nothing.
   */
  public static final int MODE_SEARCH = 0;
  public static final int MODE_PAGE = 1;
  public static final int MODE_SORT = 2;
  public static final int MODE_JSON = 3;
  int pageSize = 25;
  private Toolbar searchToolbar;
  private TextView titleView;
  private Spinner sortSpinner;
  private Spinner timeSpinner;
  private SwipeRefreshLayout swipeRefresh;
  private RecyclerView feedList;
  private FrameLayout loadingFrame, smallLoadingFrame;
  private SearchResultAdapter resultAdapter;
  private LinearLayoutManager layoutManager;
  /**
   * Cursor for the next page: null for the first page, and afterwards the full name of the last
   * item added in MODE_SORT and MODE_PAGE.
   */
  private String afterToken;
  /**
   * Each flag swallows the first selection callback of its spinner and is never reset, so every
   * later selection restarts the search.
   */
  private boolean sortSeen=false;
  private boolean timeSeen=false;
  private String query;
  private String subreddit;
  private int searchType;

  /**
   * Scroll paging state: the listener requests a page only when initialLoad is false and hasMore
   * is true.
   */
  private int previousItemCount = 0;
  private boolean initialLoad = true;
  private boolean hasMore = true;
  private int visibleThreshold = 3;
  int childCount;
  int itemCount;
  int firstVisibleItem;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_result);
    query = getIntent().getStringExtra("query");
    // Null when the extra is absent; loadResults passes it to the searches made with the anonymous
    // client.
    subreddit = getIntent().getExtras().getString("sr",null);
    // A missing extra means MODE_SEARCH.
    searchType = getIntent().getIntExtra("type",MODE_SEARCH);
    searchToolbar = (Toolbar)findViewById(R.id.search_toolbar);
    searchToolbar.setNavigationIcon(R.drawable.ic_up);
    // getNavigationIcon can return null, so the tint is applied only when an icon is set.
    if (searchToolbar.getNavigationIcon()!=null) {
      searchToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
    }
    setSupportActionBar(searchToolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    titleView = (TextView)searchToolbar.findViewById(R.id.search_toolbar_tv_title);
    titleView.setText(query);
    sortSpinner = (Spinner) searchToolbar.findViewById(R.id.search_toolbar_sp_sort);
    ArrayAdapter<RedditAnonClient.SORTED_BY> sortAdapter = new ArrayAdapter<RedditAnonClient.SORTED_BY>(this,
            R.layout.spinner_textview,
            RedditAnonClient.SORTED_BY.values());
    sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sortSpinner.setAdapter(sortAdapter);
    sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the first selection event comes from the initial setup
        if (!sortSeen) {
          sortSeen=true;
          return;
        }
        // Any sort choice turns the screen into a post search with the chosen sort and time,
        // MODE_SORT, whatever mode it was opened in.
        afterToken = null;
        updateSearch(MODE_SORT,subreddit);
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    timeSpinner = (Spinner) searchToolbar.findViewById(R.id.search_toolbar_sp_time);
    ArrayAdapter<RedditAnonClient.FROM_TIME> timeAdapter = new ArrayAdapter<RedditAnonClient.FROM_TIME>(this,
            R.layout.spinner_textview,
            RedditAnonClient.FROM_TIME.values());
    timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    timeSpinner.setAdapter(timeAdapter);
    timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!timeSeen) {
          timeSeen=true;
          return;
        }
        // Same switch to MODE_SORT as the sort spinner.
        afterToken = null;
        updateSearch(MODE_SORT,subreddit);
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_search_result_swipe_refresh_lst_feed);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Runs 100 ms later through a Handler bound to the calling thread and reloads with the
        // current searchType, which is MODE_SORT once a spinner has changed.
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            reloadSearch(searchType);
          }
        }, 100L);
      }
    });
    swipeRefresh.setColorSchemeResources(Defaults.getThemeColorResId(this, R.attr.themeColorPrimary),
            Defaults.getThemeColorResId(this, R.attr.themeColorSecondary), Defaults.getThemeColorResId(this, R.attr.themeColorThird));
    feedList = (RecyclerView)findViewById(R.id.activity_search_result_lst_feed);
    feedList.setItemAnimator(new FeedItemAnimator());
    feedList.setHasFixedSize(true);
    loadingFrame = (FrameLayout)findViewById(R.id.loading_frame);
    smallLoadingFrame = (FrameLayout)findViewById(R.id.small_loading_frame);
    feedList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        childCount = feedList.getChildCount();
        itemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // Waits until the adapter holds more items than before; for example, 0 before and 25 after
        // the first page clear initialLoad and record 25.
        if (initialLoad) {
          if (itemCount > previousItemCount) {
            initialLoad = false;
            previousItemCount = itemCount;
          }
        }
        // load the next page when nearing the end of the list
        if (!initialLoad) {
          // With 25 items, 7 on screen and item 15 first visible, 18 <= 18, so the next page is
          // requested if the last answer allowed more.
          if ((itemCount - childCount <= firstVisibleItem + visibleThreshold) && hasMore) {
            // Cleared first so further scroll events do not request the same page again before an
            // answer arrives.
            hasMore = false;
            smallLoadingFrame.setVisibility(View.VISIBLE);
            // Uses the current afterToken, so the answer is appended after the items already
            // shown.
            loadResults(query,subreddit,searchType);
            initialLoad = true;
          }
        }
      }
    });
    resultAdapter = new SearchResultAdapter(this);
    feedList.setAdapter(resultAdapter);
    layoutManager = new LinearLayoutManager(this);
    feedList.setLayoutManager(layoutManager);
    // Starts from the first page.
    afterToken = null;
    loadResults(query, subreddit, searchType);
  }

  /**
   * Keeps the subreddit and restarts the given mode from an empty list, showing the full-screen
   * loading frame rather than the small one.
   */
  public void reloadSearch(int searchType) {
    this.searchType = searchType;
    afterToken=null;
    resultAdapter.clear();
    loadingFrame.setVisibility(View.VISIBLE);
    initialLoad = true;
    loadResults(query, subreddit, this.searchType);
  }

  /**
   * Works like reloadSearch, but also replaces the subreddit used by later searches.
   */
  public void updateSearch(int searchType, String subreddit) {
    this.searchType = searchType;
    this.subreddit = subreddit;
    afterToken=null;
    resultAdapter.clear();
    loadingFrame.setVisibility(View.VISIBLE);
    initialLoad = true;
    loadResults(query, this.subreddit, this.searchType);
  }

  /**
   * Appends a posts section: a title bar, the posts in listing order, then a MoreButton of kind
   * LINK. It then ends every loading indicator.
   */
  private void showPosts(Listing<Thing> posts) {
    ArrayList<Thing> things = new ArrayList<>();
    TitleBar postBar = new TitleBar(null,getResources().getString(R.string.posts));
    things.add(postBar);
    // A search answered without data (null) shows as no posts.
    if (posts != null) {
      for (Thing store: posts) {
        things.add(store);
      }
    }
    MoreButton morePostButton = new MoreButton(null,Model.Kind.LINK);
    things.add(morePostButton);
    resultAdapter.addItems(things);
    swipeRefresh.setRefreshing(false);
    smallLoadingFrame.setVisibility(View.GONE);
    loadingFrame.setVisibility(View.GONE);
  }

  /**
   * Clears hasMore first so that only a callback that finds results can turn scroll paging back
   * on; MODE_SEARCH and MODE_JSON never set it back, so their lists are not paged further.
   */
  private void loadResults(final String query, final String subreddit, int type) {
    hasMore = false;
    if (type==MODE_SEARCH) {
      sortSpinner.setVisibility(View.VISIBLE);
      timeSpinner.setVisibility(View.VISIBLE);
      // Taken before the login check because both branches search for posts with the anonymous
      // client.
      final RedditAnonClient anonClient = Defaults.getExistingInstance().getRedditAnonClient();
      if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
        try {
          // Asks for 3 subreddits first and starts the 22-post search only from that callback, so
          // the subreddit section reaches the adapter before the posts section.
          anonClient.search(query, subreddit, RedditAnonClient.SEARCH_TYPE.SUBREDDIT, 3, RedditAnonClient.SORTED_BY.RELEVANCE, RedditAnonClient.FROM_TIME.ALL_TIME, afterToken, new RedditAnonClient.ResultCallback<Listing<Thing>>() {
            @Override public void onResult(Listing<Thing> things) {
              ArrayList<Thing> subs = new ArrayList<>();
              TitleBar subBar = new TitleBar(null, getResources().getString(R.string.subreddits));
              subs.add(subBar);
              // A null listing still produces a subreddit section holding only its title bar and
              // MoreButton.
              if (things != null) {
                for (Thing store : things) {
                  subs.add(store);
                }
              }
              MoreButton moreSubButton = new MoreButton(null, Model.Kind.SUBREDDIT);
              subs.add(moreSubButton);
              resultAdapter.addItems(subs);
              anonClient.search(query, subreddit, RedditAnonClient.SEARCH_TYPE.POST, 22, RedditAnonClient.SORTED_BY.RELEVANCE, RedditAnonClient.FROM_TIME.ALL_TIME, afterToken, new RedditAnonClient.ResultCallback<Listing<Thing>>() {
                @Override public void onResult(Listing<Thing> posts) {
                  showPosts(posts);
                }
              });
            }
          });
        } catch (Exception e) {
          // Logs the failure and shows a short generic error in place of results.
          Telemetry.logException(e, "SearchResultActivity");
          Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
        }
      }
      else {
        final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
        // The user client's execute runs on the thread given to runInBackground; adapter changes
        // are posted back with runOnMainThread.
        Defaults.runInBackground(new Runnable() {
          @Override
          public void run() {
            try {
              // Asks for 3 subreddits matching the query; unlike the anonymous branch, it sends
              // neither the subreddit nor the after token.
              RestResponse response = redditClient.execute(redditClient.request().endpoint(Endpoints.SEARCH).get().query(JrawUtils.mapOf("limit","3","q",query,"type",RedditAnonClient.SEARCH_TYPE.SUBREDDIT.getValue())).build());
              // An error answer, or one without data, skips the subreddit section, but the post
              // search below still runs.
              if (!response.hasErrors()) {
                if (response.getJson() != null) {
                  if (response.getJson().get("data")!=null) {
                    Listing<Thing> subs = new Listing<>(response.getJson().get("data"), Thing.class);
                    final ArrayList<Thing> things = new ArrayList<>();
                    TitleBar subBar = new TitleBar(null,getResources().getString(R.string.subreddits));
                    things.add(subBar);
                    for (Thing n : subs) {
                      things.add(n);
                    }
                    MoreButton moreSubButton = new MoreButton(null,Model.Kind.SUBREDDIT);
                    things.add(moreSubButton);
                    Defaults.runOnMainThread(new Runnable() {
                      @Override public void run() {
                        resultAdapter.addItems(things);
                      }
                    });
                  }
                }
              }
              // Posts come from the anonymous client here too, with the same 22-result request as
              // the logged-out branch.
              anonClient.search(query, subreddit, RedditAnonClient.SEARCH_TYPE.POST, 22, RedditAnonClient.SORTED_BY.RELEVANCE, RedditAnonClient.FROM_TIME.ALL_TIME, afterToken, new RedditAnonClient.ResultCallback<Listing<Thing>>() {
                @Override public void onResult(Listing<Thing> posts) {
                  showPosts(posts);
                }
              });
              initialLoad = false;
            }
            catch (Exception e) {
              Telemetry.logException(e, "SearchResultActivity");
              Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            }
          }
        });
      }
    }
    else if (type==MODE_SORT) {
      sortSpinner.setVisibility(View.VISIBLE);
      timeSpinner.setVisibility(View.VISIBLE);
      RedditAnonClient anonClient = Defaults.getExistingInstance().getRedditAnonClient();
      // The spinners are backed by the enum value arrays, so their selected items cast to those
      // enums.
      RedditAnonClient.SORTED_BY sort = (RedditAnonClient.SORTED_BY)sortSpinner.getSelectedItem();
      RedditAnonClient.FROM_TIME time = (RedditAnonClient.FROM_TIME)timeSpinner.getSelectedItem();
      // Requests 25 posts with the selected sort and time, starting after the stored token.
      anonClient.search(query, subreddit, RedditAnonClient.SEARCH_TYPE.POST, 25, sort, time, afterToken, new RedditAnonClient.ResultCallback<Listing<Thing>>() {
        @Override public void onResult(Listing<Thing> posts) {
          // A null or empty answer adds nothing and leaves hasMore false.
          if (posts!=null) {
            if (posts.size()>0) {
              resultAdapter.addItems(posts);
              // The last post's full name becomes the after token, so the next request continues
              // after it.
              afterToken = posts.get(posts.size()-1).getFullName();
              hasMore=true;
            }
            else {
              hasMore=false;
            }
          }
          else {
            hasMore=false;
          }
          // The indicators are ended for every answer, with or without results.
          loadingFrame.setVisibility(View.GONE);
          initialLoad=false;
          swipeRefresh.setRefreshing(false);
          smallLoadingFrame.setVisibility(View.GONE);
        }
      });
    }
    else if (type==MODE_PAGE) {
      sortSpinner.setVisibility(View.GONE);
      timeSpinner.setVisibility(View.GONE);
      // Logged-in users page through subreddits with the authenticated client on a background
      // thread; others use the anonymous client.
      if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
        final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
        Defaults.runInBackground(new Runnable() {
          @Override
          public void run() {
            try {
              HttpRequest.Builder builder = redditClient.request().endpoint(Endpoints.SEARCH).get();
              // The first request has no after parameter; later requests pass the stored token.
              if (afterToken==null) {
                builder.query(JrawUtils.mapOf("limit", "25", "q", query, "type", RedditAnonClient.SEARCH_TYPE.SUBREDDIT.getValue()));
              }
              else {
                builder.query(JrawUtils.mapOf("limit", "25", "q", query, "type", RedditAnonClient.SEARCH_TYPE.SUBREDDIT.getValue(),"after",afterToken));
              }
              RestResponse response = redditClient.execute(builder.build());
              // On an error answer, hasMore stays false from the start of loadResults and the
              // token is kept.
              if (!response.hasErrors()) {
                if (response.getJson() != null) {
                  if (response.getJson().get("data")!=null) {
                    Listing<Thing> subs = new Listing<>(response.getJson().get("data"), Thing.class);
                    if (subs.size()>0) {
                      final java.util.ArrayList<Thing> things = new java.util.ArrayList<>();
                      for (Thing n : subs) {
                        things.add(n);
                      }
                      // Items are added on the main thread, while hasMore and afterToken are set
                      // at once on this background thread.
                      Defaults.runOnMainThread(new Runnable() {
                        @Override public void run() {
                          resultAdapter.addItems(things);
                        }
                      });
                      hasMore = true;
                      afterToken = subs.get(subs.size()-1).getFullName();
                    }
                    else {
                      hasMore=false;
                    }
                  }
                  else {
                    hasMore=false;
                  }
                }
                else {
                  hasMore=false;
                }
              }
              // The loading indicators end with every answer, also with errors, no data or an
              // empty page.
              Defaults.runOnMainThread(new Runnable() {
                @Override public void run() {
                  swipeRefresh.setRefreshing(false);
                  loadingFrame.setVisibility(View.GONE);
                  smallLoadingFrame.setVisibility(View.GONE);
                }
              });
              initialLoad = false;
            }
            catch (Exception e) {
              // Logs the failure and shows a short generic error.
              Telemetry.logException(e, "SearchResultActivity");
              Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            }
          }
        });
      }
      else {
        RedditAnonClient anonClient = Defaults.getExistingInstance().getRedditAnonClient();
        // Asks the anonymous client for 25 subreddits after the stored token.
        anonClient.search(query, subreddit, RedditAnonClient.SEARCH_TYPE.SUBREDDIT, 25, RedditAnonClient.SORTED_BY.RELEVANCE, RedditAnonClient.FROM_TIME.ALL_TIME, afterToken, new RedditAnonClient.ResultCallback<Listing<Thing>>() {
          @Override public void onResult(Listing<Thing> results) {
            // Results are added only when present, and the full name of the last one becomes the
            // next after token.
            if (results!=null && results.size()>0) {
              resultAdapter.addItems(results);
              hasMore=true;
              afterToken = results.get(results.size()-1).getFullName();
            }
            else {
              hasMore=false;
            }
            loadingFrame.setVisibility(View.GONE);
            initialLoad=false;
            swipeRefresh.setRefreshing(false);
            smallLoadingFrame.setVisibility(View.GONE);
          }
        });
      }
    }
    else if (type==MODE_JSON) {
      sortSpinner.setVisibility(View.GONE);
      timeSpinner.setVisibility(View.GONE);
      // the "sr" extra carries a serialized listing in this mode
      if (this.subreddit!=null) {
        // The text is parsed as JSON and its data node is read as a listing; without a data node
        // nothing is added, but the indicators are still ended.
        JsonNode json = JrawUtils.fromString(this.subreddit);
        if (json.get("data") != null) {
          Listing<Thing> results = new Listing<>(json.get("data"), Thing.class);
          resultAdapter.addItems(results);
        }
      }
      loadingFrame.setVisibility(View.GONE);
      initialLoad=false;
      swipeRefresh.setRefreshing(false);
      smallLoadingFrame.setVisibility(View.GONE);
    }
  }
}
