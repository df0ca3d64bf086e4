/*
 * Feeds a RecyclerView with Reddit posts and comments in one of four layouts: cards, a two-per-row
 * grid, a staggered grid, or compact rows. It mixes in synthetic rows for page ends, banner and
 * native ads, and empty results. Data enters through loadOrAppend, which either replays stored
 * posts or calls fetchListing (the signed-in JRAW client on a background thread, or the anonymous
 * client) and hands the result to appendListing. appendListing filters the page, inserts the
 * marker rows and appends to the flat contributions list; in GRID mode it also appends to
 * gridItems through buildRows before notifying the inserted range. getItemViewType,
 * onBindViewHolder and getItemCount read gridItems in GRID mode and contributions otherwise, so
 * the two lists must stay in step, which setHolderType restores when switching to GRID.
 */
package org.cylerix.dk.redfeed.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.DistinguishedStatus;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;

import org.cylerix.dk.helpers.AppUtils;
import org.cylerix.dk.redfeed.BaseActivity;
import org.cylerix.dk.redfeed.ContentActivity;
import org.cylerix.dk.redfeed.DrawerFragment;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.ModActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.EmptyViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.RowActionListener;
import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.data.NewsViewData;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.data.reddit.AdSubmission;
import org.cylerix.dk.redfeed.data.reddit.NativeAdSubmission;
import org.cylerix.dk.redfeed.data.reddit.NoSubmission;
import org.cylerix.dk.redfeed.data.reddit.PageEndSubmission;
import org.cylerix.dk.redfeed.data.reddit.SubmissionList;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;
import org.cylerix.dk.redfeed.shared.NetworkUtils;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.ShowcaseStatusStore;
import org.cylerix.dk.redfeed.shared.Telemetry;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * This adapter is handed to SubmissionViewHolder.bind and CommentViewHolder.bindFeedItem as their
 * listener. Its RowActionListener methods bindRow and onRowClick keep the REDDIT-mode selection in
 * fields shared with the card rows. The static helpers further down carry no adapter state and
 * take the activity and adapter as parameters.
 */
@SuppressWarnings("ALL")
public class MainFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RowActionListener {
    /**
     * Layout mode of the feed. The int value is what setHolderType writes to the feedType
     * preference, so the numbers are stored data and renumbering changes the meaning of values
     * already saved. GRID pairs items into rows via buildRows and is the only mode that indexes
     * gridItems. S_GRID reuses the card layout and CardViewHolder, but makes marker rows span the
     * full width.
     */
    public enum HOLDERTYPE {
        CARD(0), GRID(1), S_GRID(2), REDDIT(3);
        private final int value;
        HOLDERTYPE(int value) { this.value = value; }
        public int getValue() {return value;}
    }
    /**
     * Height in pixels forced onto every GRID row at bind time. The literal only holds until the
     * constructor replaces it with the activity_main_row_grid_height dimension, which getDimension
     * returns already converted to pixels.
     */
    private float rowGridHeight=480;

    /**
     * View type numbers returned by getItemViewType and decoded by onCreateViewHolder. They only
     * say what kind of row it is. The layout inflated for cardType and adType also depends on
     * holderType, so the same number yields a grid, reddit or card layout depending on the current
     * mode.
     */
    public final int cardType = 0;
    public final int commentType = 1;
    public final int adType = 2;
    public final int noDataType = 3;

    /**
     * Kept for the adapter's lifetime and used for resources, default shared preferences, native
     * ad callbacks, and as the context of every intent and dialog started from a row.
     */
    private Activity activity;
    /**
     * Flat list of every loaded item in display order: real posts and comments plus the synthetic
     * NoSubmission, AdSubmission, PageEndSubmission and NativeAdSubmission markers. It is appended
     * in every mode and is the source that buildRows regroups when setHolderType switches to GRID.
     * In non-GRID modes adapter positions index it directly.
     */
    private ArrayList<PublicContribution> contributions = new ArrayList<>();
    /**
     * GRID-mode rows, each a NewsViewData holding one or two items from contributions. Only read
     * while holderType is GRID, where adapter positions refer to this list and the first item of a
     * row decides its view type.
     */
    private List<NewsViewData<PublicContribution>> gridItems = new ArrayList<>();
    private HOLDERTYPE holderType = HOLDERTYPE.CARD;
    /**
     * Card whose button bar is currently shown. Bind and click both hide this card's bar before
     * showing another card's bar, so showing a new bar hides the old one.
     */
    private CardViewHolder selectedCard = null;
    /**
     * REDDIT-mode counterpart of selectedCard, maintained by bindRow and onRowClick and also
     * passed to SubmissionViewHolder.bind.
     */
    private SubmissionViewHolder selectedRedditHolder = null;
    /**
     * Submission whose actions should be visible. It is compared by reference in onBindViewHolder
     * and bindRow to reopen the bar when that post's row is bound again after scrolling.
     */
    private Submission selectedSubmission = null;
    /**
     * Number of PageEndSubmission markers created since the last clearItems. Each marker gets the
     * incremented value as its page number, and appendListing inserts a native ad on pages where
     * this count is a multiple of three.
     */
    private int pageCount = 0;
    /**
     * Set when an odd-numbered page bar is bound and consumed by the next even-numbered one, which
     * then starts one new AdView load. Starting as true lets the first even page bound load
     * without an odd page before it.
     */
    private boolean adLoadPending = true;
    /**
     * Shared by all ad holders. While false, rows that would show a StartApp Banner skip
     * rebuilding it. A bound odd-numbered page bar tears its own banner down and sets this back to
     * true, so the next eligible row builds a fresh one.
     */
    private boolean bannerResetPending = true;
    /**
     * Created only in the non-pro build and null otherwise. appendListing inserts
     * NativeAdSubmission rows, the bind paths that read this field, only when isPro() is false.
     * setHolderType guards its reloadNativeAds call the same way.
     */
    private StartAppNativeAd nativeAd;
    /**
     * Needed by the page up/down buttons to scroll, and passed to CommentViewHolder.bindFeedItem.
     */
    private final RecyclerView recyclerView;
    /**
     * Null until the first non-search append or addLoadedFullNames call, so getLoadedFullNames can
     * return null. clearItems empties it without setting it to null.
     */
    private ArrayList<String> loadedFullNames;
    /**
     * Tracks which URL each ImageView was last asked to show. loadThumbnail recycles a view's
     * entry before registering a new one, and recycleAll runs on layout switches and in
     * clearThumbnailCache.
     */
    private ImageViewRecycler thumbnailLoader = new ImageViewRecycler();

    /**
     * Sets up per-activity values: the grid row height from resources and, outside the pro build,
     * a StartAppNativeAd whose ads reloadNativeAds later requests.
     */
    public MainFeedAdapter(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        rowGridHeight = activity.getResources().getDimension(R.dimen.activity_main_row_grid_height);
        if (!Defaults.isPro()) nativeAd = new StartAppNativeAd(activity);
    }

    /**
     * Chooses the layout from both the view type and the current holderType. For cardType, GRID
     * gets a two-cell GridViewHolder, REDDIT a SubmissionViewHolder, and CARD and S_GRID share
     * CardViewHolder. Ad and page-marker rows get an AdViewHolder whose layout also varies by
     * mode, and any other type falls through to the no-data row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == cardType) {
            if (holderType == HOLDERTYPE.GRID) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_grid, parent, false);
                return new GridViewHolder(v);
            } else if (holderType == HOLDERTYPE.REDDIT) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_reddit, parent, false);
                return new SubmissionViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_card, parent, false);
                return new CardViewHolder(v);
            }
        } else if (viewType == commentType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_content_detail_comment, parent, false);
            return new CommentViewHolder(v);
        } else if (viewType == adType) {
            View v;
            if (holderType == HOLDERTYPE.GRID) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_grid_ad, parent, false);
            } else if (holderType == HOLDERTYPE.REDDIT) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_reddit_ad, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_card_ad, parent, false);
            }
            return new AdViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_no_data, parent, false);
            return new EmptyViewHolder(v);
        }
    }

    /**
     * Classifies the item at a position by its runtime class, checked in this order, with the
     * first match winning. In GRID mode only the row's first item is examined; that is enough
     * because buildRows gives every marker and comment a row of its own. NoSubmission rows and any
     * unrecognised class map to noDataType.
     */
    @Override
    public int getItemViewType(int position) {
        PublicContribution gridViewPost;
        if (holderType == HOLDERTYPE.GRID) {
            gridViewPost = gridItems.get(position).lstContent.get(0);
        } else {
            gridViewPost = contributions.get(position);
        }
        if ((gridViewPost instanceof Submission) || (gridViewPost instanceof NativeAdSubmission)) {
            return cardType;
        } else if (gridViewPost instanceof Comment) {
            return commentType;
        } else if ((gridViewPost instanceof PageEndSubmission) || (gridViewPost instanceof AdSubmission)) {
            return adType;
        }
        return noDataType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

       // ImageLoader is a process-wide singleton used by loadThumbnail and the native ad branches.
       // Initialising it on first bind, with the shared configuration from Defaults, means rows
       // can load images even if nothing else has configured it yet.
       if (!ImageLoader.getInstance().isInited()) {
           ImageLoader.getInstance().init(Defaults.getExistingInstance().imageLoaderConfig);
       }

        // Comments are delegated entirely to CommentViewHolder, with this adapter and the position
        // passed along for its callbacks.
        if (holder instanceof CommentViewHolder) {
            Comment comment = null;
            if (holderType == HOLDERTYPE.GRID) {
                comment = (Comment)gridItems.get(position).lstContent.get(0);
            } else {
                comment = (Comment)contributions.get(position);
            }
            ((CommentViewHolder) holder).bindFeedItem(activity, recyclerView, this, comment, position);

        } else if (holder instanceof AdViewHolder) {
            PublicContribution submission = null;
            if (holderType == HOLDERTYPE.GRID) {
                submission = gridItems.get(position).lstContent.get(0);
            } else {
                submission = contributions.get(position);
            }
            final AdViewHolder adHolder = (AdViewHolder)holder;
            // In the staggered grid a page bar or banner row would otherwise occupy a single
            // column; full span stretches it across every column.
            if (holderType == HOLDERTYPE.S_GRID) {
                StaggeredGridLayoutManager.LayoutParams  layoutParams = (StaggeredGridLayoutManager.LayoutParams) adHolder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
            // Stays -1 for AdSubmission rows. The banner logic below treats -1 like an even page,
            // which is how the first-page AdSubmission row gets a banner.
            int currentPage = -1;
            if (submission instanceof PageEndSubmission ||
                    submission instanceof AdSubmission) {
                if (submission instanceof PageEndSubmission) {
                    PageEndSubmission pageEndSubmission = (PageEndSubmission) submission;
                    adHolder.pageBar.setVisibility(View.VISIBLE);
                    adHolder.pageLabel.setText(activity.getResources().getString(R.string.page_number, pageEndSubmission.getPageNumber()));
                    currentPage = pageEndSubmission.getPageNumber();
                    // Both page buttons capture the bind-time position and re-read the list for
                    // the current mode when tapped. Page up walks backwards to the nearest earlier
                    // PageEndSubmission. Example: with markers at positions 25 and 51, tapping up
                    // on the marker at 51 scrolls to 25; on the first marker it finds nothing and
                    // does not scroll.
                    adHolder. pageUpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i=position-1;i>=0;i--) {
                                PublicContribution submission = null;
                                if (holderType == HOLDERTYPE.GRID) {
                                    submission = gridItems.get(i).lstContent.get(0);
                                } else {
                                    submission = contributions.get(i);
                                }
                                if (submission instanceof PageEndSubmission) {
                                    recyclerView.smoothScrollToPosition(i);
                                    break;
                                }
                            }
                        }
                    });
                    adHolder.pageDownButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Page down walks forward to the next marker. When none remains, as on
                            // the newest page, it scrolls to the last row instead.
                            for (int i=position+1;i<getItemCount();i++) {
                                PublicContribution submission = null;
                                if (holderType == HOLDERTYPE.GRID) {
                                    submission = gridItems.get(i).lstContent.get(0);
                                } else {
                                    submission = contributions.get(i);
                                }
                                if (submission instanceof PageEndSubmission) {
                                    recyclerView.smoothScrollToPosition(i);
                                    return;
                                }
                            }
                            if (getItemCount() > 0) {
                                recyclerView.smoothScrollToPosition(getItemCount() - 1);
                            }
                        }
                    });
                    if (!Defaults.isPro()) {
                        // Odd page bars show the AdView and arm adLoadPending; even ones hide it
                        // and, when armed, post one fresh load on the main thread. Example:
                        // binding page 1, then page 2, then page 2 again loads only once, since
                        // the second bind of page 2 finds adLoadPending already cleared; page 3
                        // followed by page 4 loads again.
                        if (currentPage % 2 == 1) {
                            adHolder.adView.setVisibility(View.VISIBLE);
                            adLoadPending = true;
                        } else {
                            adHolder.adView.setVisibility(View.GONE);
                            if (adLoadPending) {
                                adLoadPending = false;
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        ((AdView) adHolder.adView).loadAd(adRequest);
                                        ((AdView) adHolder.adView).resume();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // An AdSubmission row carries no page number, so its page bar and AdView are
                    // hidden and only the banner logic below applies.
                    adHolder.pageBar.setVisibility(View.GONE);
                    if (!Defaults.isPro()) adHolder.adView.setVisibility(View.GONE);
                }
                // Banner rows are AdSubmission rows and even page bars. Only the first such row
                // bound after a reset builds a new Banner, clearing any old banner and child views
                // first. Binding an odd page bar destroys its holder's banner, hides the container
                // and re-arms the flag. Example: the first-page AdSubmission builds a banner, page
                // 1 clears and re-arms, and page 2 builds a new one.
                if ((currentPage == -1 || currentPage % 2 == 0) && !Defaults.isPro()) {
                    if (bannerResetPending) {
                        bannerResetPending = false;
                        if (adHolder.banner != null) {
                            adHolder.banner.hideBanner();
                            adHolder.banner = null;
                        }
                        adHolder.bannerContainer.removeAllViews();
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The banner is created inside the posted runnable, after
                                // removeAllViews has already emptied the container. It gets full
                                // width and a height of 50 dp converted to pixels.
                                adHolder.banner = new Banner(activity);
                                adHolder.banner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Defaults.getExistingInstance().dpToPx(50)));
                                adHolder.banner.showBanner();
                                adHolder.bannerContainer.addView(adHolder.banner);
                                adHolder.bannerContainer.setVisibility(View.VISIBLE);
                                adHolder.bannerContainer.invalidate();
                            }
                        });
                    }
                } else if (!Defaults.isPro()) {
                    if (adHolder.banner != null) {
                        adHolder.banner.hideBanner();
                        adHolder.banner = null;
                    }
                    adHolder.bannerContainer.removeAllViews();
                    adHolder.bannerContainer.setVisibility(View.GONE);
                    bannerResetPending = true;
                }
            }
        } else if (holder instanceof EmptyViewHolder) {
            // the empty row has nothing to bind
        } else {
            // GRID rows: a GridViewHolder has a left cell and an optional right cell, each filled
            // either from a native ad or from a Submission.
            if (holderType == HOLDERTYPE.GRID) {
                final NewsViewData row = gridItems.get(position);
                if (holder instanceof GridViewHolder) {
                    final GridViewHolder leftHolder = (GridViewHolder)holder;
                    // Every bind forces the row to rowGridHeight, so rows keep a uniform height
                    // regardless of titles or image sizes.
                    leftHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            (int) rowGridHeight));
                    // Clearing both images first stops a recycled holder from showing the previous
                    // row's pictures while new thumbnails load or when no native ad is available.
                    leftHolder.leftImage.setImageBitmap(null);
                    leftHolder.rightImage.setImageBitmap(null);
                    // A native ad cell shows the first ad currently loaded and records an
                    // impression. It then calls reloadNativeAds, which recycles the loaded
                    // bitmaps, empties the list and requests new ads. When no ad has arrived yet,
                    // only the image clearing above applies.
                    if (row.lstContent.get(0) instanceof NativeAdSubmission) {
                        if (nativeAd.getNativeAds().size() > 0) {
                            final NativeAdDetails details = nativeAd.getNativeAds().get(0);
                            ImageLoader.getInstance().cancelDisplayTask(leftHolder.leftImage);
                            loadThumbnail(activity, null, thumbnailLoader, leftHolder.leftImage, details.getImageUrl());
                            leftHolder.leftTitle.setText(details.getTitle());
                            leftHolder.leftSource.setText("redfeedtest");
                            leftHolder.leftSubreddit.setText("/r/redfeed");
                            leftHolder.leftFrame.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    details.sendClick(activity);
                                }
                            });
                            details.sendImpression(activity);
                            reloadNativeAds();
                        }
                    } else {
                        // For a post, a white background and the row placeholder drawable show
                        // until the thumbnail arrives. When a MediaProvider matches the post, it
                        // replaces Reddit's own thumbnail URL with its small or large variant,
                        // depending on the small-thumbnail preference.
                        leftHolder.submission = (Submission)row.lstContent.get(0);
                        leftHolder.leftTitle.setText(leftHolder.submission.getTitle());
                        leftHolder.leftImage.setBackgroundColor(Color.rgb(255,255,255));
                        leftHolder.leftImage.setImageResource(R.drawable.today_widget_row_background);
                        String thumbnail = leftHolder.submission.getThumbnail();
                        MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, leftHolder.submission);
                        if (mediaProvider != null) {
                            boolean smallThumbMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_small_thumb_mode", false);
                            if (smallThumbMode) {
                                thumbnail = mediaProvider.getThumbSmall();
                            } else {thumbnail = mediaProvider.getThumbLarge();}
                        }
                        // Cancelling any display still pending for this ImageView stops an earlier
                        // load, started when the holder showed another row, from overwriting the
                        // new image.
                        ImageLoader.getInstance().cancelDisplayTask(leftHolder.leftImage);
                        loadThumbnail(activity, leftHolder.submission, thumbnailLoader, leftHolder.leftImage, thumbnail);
                        leftHolder.leftSource.setText(leftHolder.submission.getDomain());
                        // The subreddit label is derived from the permalink. When the raw
                        // permalink field is present and is not the text null, everything before
                        // /comments is kept. Example: /r/pics/comments/abc123/some_title/ gives
                        // /r/pics. Otherwise the raw text is shown unchanged.
                        String subreddit = leftHolder.submission.getDataNode().get("permalink").asText();
                        if ((subreddit != null) && (subreddit.compareTo("null") != 0)) {
                            subreddit = leftHolder.submission.getPermalink().substring(0, leftHolder.submission.getPermalink().indexOf("/comments"));
                        }
                        leftHolder.leftSubreddit.setText(subreddit);
                        // Only the whole cell is wired: a tap goes through openSubmission and a
                        // long press opens the post detail, and both record a history entry. Grid
                        // cells have no separate action buttons.
                        bindSubmissionActions(activity, MainFeedAdapter.this, leftHolder.leftFrame, leftHolder.submission, mediaProvider, null, null, null, null, null, null, null, null);
                        // showcase
                        ShowcaseStatusStore showcaseStore = new ShowcaseStatusStore(activity, "tutorialMainGrid");
                        // The grid tutorial is marked shown before its sequence starts, so later
                        // binds do not start it again. detachContext runs on every bind, whether or not the
                        // tutorial ran.
                        if (showcaseStore.getStatus() == uk.co.deanwild.materialshowcaseview.PrefsManager.SEQUENCE_NEVER_STARTED) {
                            showcaseStore.setStatusNow(ShowcaseStatusStore.STATUS_SHOWN);
                            uk.co.deanwild.materialshowcaseview.ShowcaseConfig config = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
                            config.setDelay(200L);
                            uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(activity) {
                                @Override
                                public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean didTap) {
                                    super.onShowcaseDetached(showcaseView, didTap);
                                }
                            };
                            sequence.setConfig(config);
                            // The single tutorial step points at the left cell of the first grid
                            // row bound while the tutorial was still unstarted.
                            sequence.addSequenceItem(leftHolder.leftFrame, activity.getResources().getString(R.string.tutorial_image_opens_post_detail_or_direct_url), activity.getResources().getString(R.string.ok));
                            sequence.start();
                        }
                        showcaseStore.detachContext();
                        // showcase
                    }
                    // A row carries a second item only when buildRows paired two posts; otherwise
                    // the right cell is hidden so the left cell stands alone.
                    if (row.lstContent.size() > 1) {
                        leftHolder.rightFrame.setVisibility(View.VISIBLE);
                        if (row.lstContent.get(1) instanceof NativeAdSubmission) {
                            if (nativeAd.getNativeAds().size() > 0) {
                                final NativeAdDetails details = nativeAd.getNativeAds().get(0);
                                ImageLoader.getInstance().cancelDisplayTask(leftHolder.rightImage);
                                loadThumbnail(activity, null, thumbnailLoader, leftHolder.rightImage, details.getImageUrl());
                                leftHolder.rightTitle.setText(details.getTitle());
                                leftHolder.rightSource.setText("redfeedtest");
                                leftHolder.rightSubreddit.setText("/r/redfeed");
                                leftHolder.rightFrame.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        details.sendClick(activity);
                                    }
                                });
                                details.sendImpression(activity);
                                reloadNativeAds();
                            }
                        } else {
                            // The right cell repeats the left-cell logic for the second item,
                            // without the tutorial.
                            leftHolder.rightSubmission = (Submission)row.lstContent.get(1);
                            String thumbnail = leftHolder.rightSubmission.getThumbnail();
                            MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, leftHolder.rightSubmission);
                            if (mediaProvider != null) {
                                boolean smallThumbMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_small_thumb_mode", false);
                                if (smallThumbMode) {
                                    thumbnail = mediaProvider.getThumbSmall();
                                } else {thumbnail = mediaProvider.getThumbLarge();}
                            }
                            leftHolder.rightTitle.setText(leftHolder.rightSubmission.getTitle());
                            leftHolder.rightImage.setBackgroundColor(Color.rgb(255,255,255));
                            leftHolder.rightImage.setImageResource(R.drawable.today_widget_row_background);
                            ImageLoader.getInstance().cancelDisplayTask(leftHolder.rightImage);
                            loadThumbnail(activity, leftHolder.rightSubmission, thumbnailLoader, leftHolder.rightImage, thumbnail);
                            leftHolder.rightSource.setText(leftHolder.rightSubmission.getDomain());
                            String subreddit = leftHolder.rightSubmission.getDataNode().get("permalink").asText();
                            if ((subreddit != null) && (subreddit.compareTo("null") != 0)) {
                                subreddit = leftHolder.rightSubmission.getPermalink().substring(0, leftHolder.rightSubmission.getPermalink().indexOf("/comments"));
                            }
                            leftHolder.rightSubreddit.setText(subreddit);
                            bindSubmissionActions(activity, MainFeedAdapter.this, leftHolder.rightFrame, leftHolder.rightSubmission, mediaProvider, null, null, null, null, null, null, null, null);
                        }
                    } else {
                        leftHolder.rightFrame.setVisibility(View.GONE);
                    }
                }
            } else if (holderType == HOLDERTYPE.REDDIT) {
                // REDDIT rows: native ads are laid out by hand on a SubmissionViewHolder, while
                // real posts are bound by SubmissionViewHolder.bind.
                SubmissionViewHolder viewHolder = null;
                if (contributions.get(position) instanceof NativeAdSubmission) {
                    if (nativeAd.getNativeAds().size() > 0) {
                        final NativeAdDetails details = nativeAd.getNativeAds().get(0);
                        viewHolder = (SubmissionViewHolder) holder;
                        ImageLoader.getInstance().cancelDisplayTask(viewHolder.thumbnailView);
                        loadThumbnail(activity, null, thumbnailLoader, viewHolder.thumbnailView, details.getImageUrl());
                        viewHolder.titleView.setText(details.getTitle());
                        // The detail line reads age, space, source label, space, subreddit label,
                        // and the span offsets are computed from the lengths of these parts.
                        // Example: if timeAgo returns a 3-character string, the source label spans
                        // 4 to 15 and the subreddit label 16 to 26, both end-exclusive. Each span
                        // is clickable, underlined and coloured, and a click on either sends the
                        // ad click.
                        SpannableStringBuilder detail = new SpannableStringBuilder();
                        String source = Defaults.getExistingInstance().timeAgo(new Date());
                        detail.append(source).append(" ").append("redfeedtest").append(" ").append("/r/redfeed");
                        int sourceStart = source.length()+1;
                        int sourceEnd = sourceStart+"redfeedtest".length();
                        int subredditStart = sourceEnd+1;
                        int subredditEnd = subredditStart+"/r/redfeed".length();
                        detail.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                details.sendClick(activity);
                            }
                        }, sourceStart, sourceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        detail.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                details.sendClick(activity);
                            }
                        }, subredditStart, subredditEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        detail.setSpan(new UnderlineSpan(), sourceStart, sourceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        detail.setSpan(new UnderlineSpan(), subredditStart, subredditEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        int color = activity.getResources().getColor(R.color.color_other);
                        // The status is fixed at NORMAL, so the source span is always coloured
                        // color_other.
                        DistinguishedStatus distinguishedStatus = DistinguishedStatus.NORMAL;
                        if (distinguishedStatus == DistinguishedStatus.ADMIN) {
                            color = activity.getResources().getColor(R.color.color_admin);
                        } else if (distinguishedStatus == DistinguishedStatus.MODERATOR) {
                            color = activity.getResources().getColor(R.color.color_moderator);
                        }
                        detail.setSpan(new ForegroundColorSpan(color), sourceStart, sourceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        detail.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.textColorPrimaryDark)), subredditStart, subredditEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.detailView.setText(detail);
                        // The score slot shows the ad label instead of a number, and taps on both
                        // the row and the thumbnail send the ad click.
                        viewHolder.scoreView.setText(R.string.ad_dot_dot_dot);
                        viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                details.sendClick(activity);
                            }
                        });
                        viewHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                details.sendClick(activity);
                            }
                        });
                        // As in the grid cells, the impression is recorded and the ad list is
                        // reloaded, so the next native slot depends on the newly requested ads
                        // arriving.
                        details.sendImpression(activity);
                        reloadNativeAds();
                    }
                } else {
                    Submission submission = (Submission) contributions.get(position);
                    // showcase
                    if (holder instanceof SubmissionViewHolder) {
                        viewHolder = (SubmissionViewHolder) holder;
                        // bind receives the selection fields and this adapter, which implements
                        // the RowActionListener methods bindRow and onRowClick below.
                        viewHolder.bind(activity, MainFeedAdapter.this, submission, selectedSubmission, selectedRedditHolder, thumbnailLoader, position);
                        ShowcaseStatusStore showcaseStore = new ShowcaseStatusStore(activity, "tutorialMainReddit");
                        // Three tutorial steps: two on the thumbnail, for tap and long press, and
                        // one on the title. They are shown for the first REDDIT row bound while
                        // the tutorial was unstarted, and as in the grid branch the status is
                        // stored before the sequence starts.
                        if (showcaseStore.getStatus() == uk.co.deanwild.materialshowcaseview.PrefsManager.SEQUENCE_NEVER_STARTED) {
                            showcaseStore.setStatusNow(ShowcaseStatusStore.STATUS_SHOWN);
                            uk.co.deanwild.materialshowcaseview.ShowcaseConfig config = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
                            config.setDelay(200L);
                            uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(activity) {
                                @Override
                                public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean didTap) {
                                    super.onShowcaseDetached(showcaseView, didTap);
                                }
                            };
                            sequence.setConfig(config);
                            sequence.addSequenceItem(viewHolder.thumbnailView, activity.getResources().getString(R.string.tutorial_image_opens_post_detail_or_direct_url), activity.getResources().getString(R.string.ok));
                            sequence.addSequenceItem(viewHolder.thumbnailView, activity.getResources().getString(R.string.tutorial_image_long_press_opens_post_detail), activity.getResources().getString(R.string.ok));
                            sequence.addSequenceItem(viewHolder.titleView, activity.getResources().getString(R.string.tutorial_title_opens_detail_menu), activity.getResources().getString(R.string.ok));
                            sequence.start();
                        }
                        showcaseStore.detachContext();
                    }
                    // showcase
                }
            } else if (holder instanceof CardViewHolder) {
                // Card rows, used for both CARD and S_GRID since both inflate CardViewHolder.
                final CardViewHolder viewHolder = (CardViewHolder)holder;
                // A native ad card hides the action bar, whose buttons act on a Submission, and
                // shows the ad's title, description and image. Any tap on the card sends the ad
                // click.
                if (contributions.get(position) instanceof NativeAdSubmission) {
                    if (nativeAd.getNativeAds().size() > 0) {
                        final NativeAdDetails details = nativeAd.getNativeAds().get(0);
                        ImageLoader.getInstance().cancelDisplayTask(viewHolder.feedImage);
                        loadThumbnail(activity, null, thumbnailLoader, viewHolder.feedImage, details.getImageUrl());
                        viewHolder.subjectLabel.setText(details.getTitle());
                        viewHolder.sourceLabel.setText("redfeedtest");
                        viewHolder.subredditLabel.setText("/r/redfeed");
                        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                details.sendClick(activity);
                            }
                        });
                        viewHolder.detailLabel.setText(details.getDescription());
                        viewHolder.buttonBar.setVisibility(View.GONE);
                        details.sendImpression(activity);
                        reloadNativeAds();
                    }
                } else {
                    final Submission submission = (Submission)contributions.get(position);
                    viewHolder.submission = submission;
                    // With a MediaProvider, the thumbnail is the large variant by default and the
                    // plain thumb in S_GRID. The small-thumbnail preference, when on, overrides
                    // both. Example: S_GRID with the preference off uses getThumb, and CARD with
                    // it on uses getThumbSmall. Without a provider, Reddit's own thumbnail URL is
                    // used.
                    String thumbnail = submission.getThumbnail();
                    final MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, submission);
                    if (mediaProvider != null) {
                        thumbnail = mediaProvider.getThumbLarge();
                        if (holderType == HOLDERTYPE.S_GRID) thumbnail = mediaProvider.getThumb();
                        boolean smallThumbMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_small_thumb_mode", false);
                        if (smallThumbMode) {
                            thumbnail = mediaProvider.getThumbSmall();
                        }
                    }
                    viewHolder.feedImage.setBackgroundColor(Color.rgb(255,255,255));
                    viewHolder.feedImage.setImageResource(R.drawable.today_widget_row_background);
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.feedImage);
                    loadThumbnail(activity, submission, thumbnailLoader, viewHolder.feedImage, thumbnail);
                    viewHolder.sourceLabel.setText(submission.getDomain());
                    String subreddit = submission.getDataNode().get("permalink").asText();
                    if ((subreddit != null) && (subreddit.compareTo("null") != 0)) {
                        subreddit = submission.getPermalink().substring(0, submission.getPermalink().indexOf("/comments"));
                    }
                    viewHolder.subredditLabel.setText(subreddit);
                    viewHolder. subjectLabel.setText(submission.getTitle());
                    // The detail line falls back to the title for posts with no self text, and
                    // truncates long self text to 60 characters plus an ellipsis. Example: a
                    // 100-character body shows its first 60 characters followed by three dots, 63
                    // characters in all.
                    if ((submission.getSelftext() == null) || (submission.getSelftext().length()==0)) {
                        viewHolder.detailLabel.setText(submission.getTitle());
                    } else {
                        if (submission.getSelftext().length() > 60) {
                            viewHolder.detailLabel.setText(submission.getSelftext().substring(0, 60) + "...");
                        } else {
                            viewHolder.detailLabel.setText(submission.getSelftext());
                        }
                    }
                    viewHolder.commentCountLabel.setText(String.valueOf(submission.getCommentCount()));
                    // When the selected post is bound again, this holder becomes selectedCard and
                    // the previous card's bar is hidden. Every other card starts with its bar
                    // hidden, which also resets recycled holders.
                    if (selectedSubmission == submission) {
                        if (selectedCard != null) {
                            selectedCard.buttonBar.setVisibility(View.GONE);
                        }
                        selectedCard = viewHolder;
                        viewHolder.buttonBar.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.buttonBar.setVisibility(View.GONE);
                    }
                    // Tapping a card hides the previous card's bar, shows this card's bar and
                    // makes it selectedCard.
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedCard != null) {
                                selectedCard.buttonBar.setVisibility(View.GONE);
                                selectedSubmission = submission;
                            }
                            selectedCard = viewHolder;
                            viewHolder.buttonBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // Opening, comments, sharing and voting go through the shared
                    // bindSubmissionActions. The save and hide ImageButtons are wired locally
                    // below instead, so their tint can follow the result. No vote label is passed.
                    bindSubmissionActions(activity, MainFeedAdapter.this, viewHolder.openView, viewHolder.submission, mediaProvider, viewHolder.commentsButton, viewHolder.shareButton, null, null, null, viewHolder.upvoteButton, viewHolder.downvoteButton, null);
                    // In S_GRID the save, hide and share slots are hidden; other modes show them
                    // and wire save and hide here.
                    if (holderType == HOLDERTYPE.S_GRID) {
                        viewHolder.saveLayout.setVisibility(View.GONE);
                        viewHolder.hideLayout.setVisibility(View.GONE);
                        viewHolder.shareLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.saveLayout.setVisibility(View.VISIBLE);
                        viewHolder.hideLayout.setVisibility(View.VISIBLE);
                        viewHolder.shareLayout.setVisibility(View.VISIBLE);
                        // The save icon is tinted with the theme's primary text colour when the
                        // post is saved and grey otherwise. A click picks unsave or save from the
                        // current state, and the callback result, cast to Boolean, retints it:
                        // true gives the primary colour.
                        if (submission.isSaved()) {
                            viewHolder.saveButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary));
                        } else {
                            viewHolder.saveButton.setColorFilter(activity.getResources().getColor(R.color.colorPassiveGrey));
                        }
                        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (submission.isSaved()) {
                                    GenericRedditOps.unsave(activity, viewHolder.saveButton, null, submission, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onResult(Object result) {
                                            if ((Boolean) result) {
                                                viewHolder.saveButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary));
                                            } else {
                                                viewHolder.saveButton.setColorFilter(activity.getResources().getColor(R.color.colorPassiveGrey));
                                            }
                                        }
                                    });
                                } else {
                                    GenericRedditOps.save(activity, viewHolder.saveButton, null, submission, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onResult(Object result) {
                                            if ((Boolean) result) {
                                                viewHolder.saveButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary));
                                            } else {
                                                viewHolder.saveButton.setColorFilter(activity.getResources().getColor(R.color.colorPassiveGrey));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // Hide works like save: the tint comes from isHidden, a click toggles, and
                        // the Boolean callback result retints the icon.
                        if (submission.isHidden()) {
                            viewHolder.hideButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary));
                        } else {
                            viewHolder.hideButton.setColorFilter(activity.getResources().getColor(R.color.colorPassiveGrey));
                        }
                        viewHolder.hideButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (submission.isHidden()) {
                                    GenericRedditOps.unhide(activity, viewHolder.hideButton, null, submission, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onResult(Object result) {
                                            if ((Boolean) result) {
                                                viewHolder.hideButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary));
                                            } else {
                                                viewHolder.hideButton.setColorFilter(activity.getResources().getColor(R.color.colorPassiveGrey));
                                            }
                                        }
                                    });
                                } else {
                                    GenericRedditOps.hide(activity, viewHolder.hideButton, null, submission, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onResult(Object result) {
                                            if ((Boolean) result) {
                                                viewHolder.hideButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary));
                                            } else {
                                                viewHolder.hideButton.setColorFilter(activity.getResources().getColor(R.color.colorPassiveGrey));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // showcase
                        ShowcaseStatusStore showcaseStore = new ShowcaseStatusStore(activity, "tutorialMainCard");
                        // The card tutorial has two steps, the comment divider and the open area.
                        // It sits in the non-S_GRID branch, so it never starts from a
                        // staggered-grid card.
                        if (showcaseStore.getStatus() == uk.co.deanwild.materialshowcaseview.PrefsManager.SEQUENCE_NEVER_STARTED) {
                            showcaseStore.setStatusNow(ShowcaseStatusStore.STATUS_SHOWN);
                            uk.co.deanwild.materialshowcaseview.ShowcaseConfig config = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
                            config.setDelay(200L);
                            uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(activity) {
                                @Override
                                public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean didTap) {
                                    super.onShowcaseDetached(showcaseView, didTap);
                                }
                            };
                            sequence.setConfig(config);
                            sequence.addSequenceItem(viewHolder.commentDivider, activity.getResources().getString(R.string.tutorial_left_part_opens_detail_menu), activity.getResources().getString(R.string.ok));
                            sequence.addSequenceItem(viewHolder.openView, activity.getResources().getString(R.string.tutorial_right_part_opens_post_detail_or_direct_url), activity.getResources().getString(R.string.ok));
                            sequence.start();
                        }
                        showcaseStore.detachContext();
                        // showcase
                    }
                }
            }
        }
    }

    /**
     * Wires the common post actions onto whatever views the caller has; a null view is skipped,
     * and the vote buttons are wired only when both are given. adapter is used by the tag dialog
     * and to refresh or remove a row after distinguish or removal. Those refreshes read the
     * adapter position from moreButton's tag, which must be an Integer when set. Every listener
     * captures submission and mediaProvider at wiring time.
     */
    public static void bindSubmissionActions(final Activity activity,
                                             @Nullable final RecyclerView.Adapter adapter,
                                             @Nullable View openView,
                                             final Submission submission,
                                             @Nullable final MediaProvider mediaProvider,
                                             @Nullable View commentButton,
                                             @Nullable View shareButton,
                                             @Nullable final View moreButton,
                                             @Nullable final View saveButton,
                                             @Nullable final View hideButton,
                                             @Nullable final ImageButton upvoteButton,
                                             @Nullable final ImageButton downVoteButton, @Nullable final TextView voteLabel
    ) {
        if (openView != null) {
            openView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the post through openSubmission, then records a history entry
                    // keyed by full name, with the current time in milliseconds as text. The inner
                    // MediaProvider lookup shadows the parameter and is used only for the history
                    // picture. A resource thumbnail id above zero goes into reserved1; otherwise
                    // image gets the small thumbnail URL, or Reddit's thumbnail when no provider
                    // matches.
                    openSubmission(activity, submission, mediaProvider);
                    CommonData historyEntry = new CommonData();
                    historyEntry.id = submission.getFullName();
                    historyEntry.title = submission.getTitle();
                    historyEntry.link = submission.getPermalink();
                    historyEntry.date = String.valueOf(System.currentTimeMillis());
                    String thumbnail = submission.getThumbnail();
                    MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, submission);
                    if (mediaProvider != null) {
                        thumbnail = mediaProvider.getThumbSmall();
                    }
                    if (mediaProvider != null && mediaProvider.resourceThumb > 0) {
                        historyEntry.reserved1 = mediaProvider.resourceThumb;
                    } else {
                        historyEntry.image = thumbnail;
                    }
                    Defaults.getExistingInstance().addToHistory(historyEntry);
                }
            });
            // A long press skips domain routing and opens the in-app detail directly, passing the
            // large thumbnail when a provider exists. Returning true consumes the gesture, so the
            // tap handler does not also run.
            openView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    GenericRedditOps.openDetail(activity, submission.getPermalink(), mediaProvider != null ? mediaProvider.getThumbLarge() : null, submission.getFullName(), null, null);
                    CommonData historyEntry = new CommonData();
                    historyEntry.id = submission.getFullName();
                    historyEntry.title = submission.getTitle();
                    historyEntry.link = submission.getPermalink();
                    historyEntry.date = String.valueOf(System.currentTimeMillis());
                    String thumbnail = submission.getThumbnail();
                    MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, submission);
                    if (mediaProvider != null) {
                        thumbnail = mediaProvider.getThumbSmall();
                    }
                    if (mediaProvider != null && mediaProvider.resourceThumb > 0) {
                        historyEntry.reserved1 = mediaProvider.resourceThumb;
                    } else {
                        historyEntry.image = thumbnail;
                    }
                    Defaults.getExistingInstance().addToHistory(historyEntry);
                    return true;
                }
            });
        }
        if (commentButton != null) {
            // The comments button opens the detail view the same way as a long press and records
            // the same history entry.
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenericRedditOps.openDetail(activity, submission.getPermalink(), mediaProvider != null ? mediaProvider.getThumbLarge() : null, submission.getFullName(), null, null);
                    CommonData historyEntry = new CommonData();
                    historyEntry.id = submission.getFullName();
                    historyEntry.title = submission.getTitle();
                    historyEntry.link = submission.getPermalink();
                    historyEntry.date = String.valueOf(System.currentTimeMillis());
                    String thumbnail = submission.getThumbnail();
                    MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, submission);
                    if (mediaProvider != null) {
                        thumbnail = mediaProvider.getThumbSmall();
                    }
                    if (mediaProvider != null && mediaProvider.resourceThumb > 0) {
                        historyEntry.reserved1 = mediaProvider.resourceThumb;
                    } else {
                        historyEntry.image = thumbnail;
                    }
                    Defaults.getExistingInstance().addToHistory(historyEntry);
                }
            });
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenericRedditOps.share(activity, submission);
                }
            });
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!submission.isSaved()) {
                        // These calls use the save and unsave overloads without a callback. The
                        // text is set only at wiring time and only when the view is a Button, so
                        // an ImageButton passed in keeps its icon.
                        GenericRedditOps.save(activity, saveButton, null, submission);
                    } else {
                        GenericRedditOps.unsave(activity, saveButton, null, submission);
                    }
                }
            });
            // Save needs a signed-in Reddit account, so the button is hidden for anonymous use.
            // Its label names the action a tap would perform.
            if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                saveButton.setVisibility(View.GONE);
            } else {
                saveButton.setVisibility(View.VISIBLE);
                if (!submission.isSaved()) {
                    if (saveButton instanceof Button) {
                        ((Button)saveButton).setText(R.string.save);
                    }
                } else {
                    if (saveButton instanceof Button) {
                        ((Button)saveButton).setText(R.string.unsave);
                    }
                }
            }
        }
        if (hideButton != null) {
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!submission.isHidden()) {
                        GenericRedditOps.hide(activity, hideButton, null, submission);
                    } else {
                        GenericRedditOps.unhide(activity, hideButton, null, submission);
                    }
                }
            });
            // Hide follows the same login rule and labelling as save.
            if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                hideButton.setVisibility(View.GONE);
            } else {
                hideButton.setVisibility(View.VISIBLE);
                if (!submission.isHidden()) {
                    if (hideButton instanceof Button) {
                        ((Button)hideButton).setText(R.string.hide);
                    }
                } else {
                    if (hideButton instanceof Button) {
                        ((Button)hideButton).setText(R.string.unhide);
                    }
                }
            }
        }
        // Builds the overflow menu from numbered entries, so the tapped position can be mapped
        // back to an action even though entries are added conditionally. Entries 0 to 2 (browser,
        // author, subreddit) are always present; 3 to 10 appear only in MainActivity or
        // ModActivity. Example: signed out in MainActivity on a subreddit the user does not
        // moderate, the ids are 0, 1, 2 and 7, so tapping the fourth item gives which 3 and
        // resolves to id 7, the tag dialog.
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity);
                    final ArrayList<IdNameData> list = new ArrayList<>();
                    list.add(new IdNameData(0, activity.getResources().getString(R.string.open_in_browser)));
                    list.add(new IdNameData(1, submission.getAuthor()));
                    list.add(new IdNameData(2, submission.getPermalink().substring(0, submission.getPermalink().indexOf("/comments"))));
                    if ((activity instanceof MainActivity) || (activity instanceof ModActivity)) {
                        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            // Marking or unmarking NSFW is offered only on the signed-in user's
                            // own posts, chosen from the current flag. Gilding and giving gold
                            // need only a signed-in account.
                            if (submission.getAuthor().equals(Defaults.getExistingInstance().getUserClient().getAuthenticatedUser())) {
                                if (submission.isNsfw()) {
                                    list.add(new IdNameData(4, activity.getResources().getString(R.string.unmark_nsfw)));
                                } else {
                                    list.add(new IdNameData(3, activity.getResources().getString(R.string.mark_nsfw)));
                                }
                            }
                            list.add(new IdNameData(5, activity.getResources().getString(R.string.gild)));
                            list.add(new IdNameData(6, activity.getResources().getString(R.string.give_gold_to_user, submission.getAuthor())));
                        }
                        list.add(new IdNameData(7, activity.getResources().getString(R.string.tag)));
                        Subreddit subreddit = null;
                        if (activity instanceof MainActivity) {
                            subreddit = ((MainActivity)activity).getSubreddit();
                        }
                        // Moderator entries appear in ModActivity, where subreddit stays null
                        // because only MainActivity supplies one. They also appear when the
                        // current subreddit's data has a user_is_moderator field and
                        // isUserModerator is true. Approve is listed only while the post's
                        // approved_by data reads as the text null.
                        if (((subreddit == null) && (activity instanceof ModActivity)) || ((subreddit != null) && ((subreddit.getDataNode().get("user_is_moderator") != null)) && (subreddit.isUserModerator()))) {
                            if (submission.data("approved_by").equals("null")) {
                                list.add(new IdNameData(8, activity.getResources().getString(R.string.mod_approve)));
                            }
                            list.add(new IdNameData(9, activity.getResources().getString(R.string.mod_distinguish)));
                            list.add(new IdNameData(10, activity.getResources().getString(R.string.mod_remove)));
                        }
                    }
                    // Dialog labels come from IdNameData.toString in list order, so the position
                    // the click handler receives indexes the same list.
                    CharSequence[] items = new CharSequence[list.size()];
                    for (int i=0;i<list.size();i++) {
                        items[i] = list.get(i).toString();
                    }
                    dBuilder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IdNameData idName = list.get(which);
                            if (idName.id == 0) {
                                // Open in browser prefers the provider's resolved URL over the
                                // post's link URL.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaProvider != null ? mediaProvider.url : submission.getUrl()));
                                activity.startActivity(intent);
                            } else if (idName.id == 1) {
                                Intent profileIntent = new Intent(activity, UserProfileActivity.class);
                                profileIntent.putExtra("authorextra", submission.getAuthor());
                                activity.startActivity(profileIntent);
                            } else if (idName.id == 2) {
                                // The subreddit path is cut from the permalink before /comments,
                                // as in the row labels, and handed to the drawer for selection.
                                String subreddit = submission.getPermalink().substring(0, submission.getPermalink().indexOf("/comments"));
                                DrawerFragment.SelectSubreddit(subreddit, null);
                            } else if (idName.id == 3) {
                                GenericRedditOps.markNsfw(submission, new GenericRedditOps.Callback() {
                                    @Override
                                    protected void onSuccess() {
                                        Defaults.makeSnackbar(R.string.marked, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (idName.id == 4) {
                                GenericRedditOps.unmarkNsfw(submission, new GenericRedditOps.Callback() {
                                    @Override
                                    protected void onSuccess() {
                                        Defaults.makeSnackbar(R.string.unmarked, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (idName.id == 5) {
                                GenericRedditOps.gild(submission, new GenericRedditOps.Callback() {
                                    @Override
                                    protected void onSuccess() {
                                        Defaults.makeSnackbar(R.string.gilded, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (idName.id == 6) {
                                GenericRedditOps.giveGold(activity, submission.getAuthor(), new GenericRedditOps.Callback() {
                                    @Override
                                    protected void onSuccess() {
                                        Defaults.makeSnackbar(R.string.gold_given, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (idName.id == 7) {
                                TagListAdapter.showTagDialog(activity, submission.getAuthor(), adapter, moreButton);
                            } else if (idName.id == 8) {
                                // The moderator actions check login again at tap time and ask for
                                // confirmation before calling the API; cancel only dismisses the
                                // dialog.
                                if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity);
                                    dBuilder.setMessage(R.string.are_you_sure_you_want_to_approve);
                                    dBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            GenericRedditOps.modApprove(submission, new GenericRedditOps.Callback() {
                                                @Override
                                                protected void onSuccess() {
                                                    Defaults.makeSnackbar(R.string.approved, Snackbar.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            } else if (idName.id == 9) {
                                if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity);
                                    dBuilder.setMessage(R.string.are_you_sure_you_want_to_distinguish);
                                    dBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Distinguish passes true when the post's current
                                            // status is NORMAL and false otherwise. On success it
                                            // refreshes the row at moreButton's tag position.
                                            DistinguishedStatus distinguishedStatus = GenericRedditOps.distinguishedStatus(submission);
                                            boolean normal = (distinguishedStatus == DistinguishedStatus.NORMAL);
                                            GenericRedditOps.modDistinguish(submission, normal, new GenericRedditOps.Callback() {
                                                @Override
                                                protected void onSuccess() {
                                                    if ((adapter != null) && (moreButton.getTag() != null)) {
                                                        adapter.notifyItemChanged((Integer) moreButton.getTag());
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            } else if (idName.id == 10) {
                                if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity);
                                    dBuilder.setMessage(R.string.are_you_sure_you_want_to_remove);
                                    dBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            GenericRedditOps.modRemove(submission, new GenericRedditOps.Callback() {
                                                @Override
                                                protected void onSuccess() {
                                                    // After a removal succeeds, the post is dropped from
                                                    // whichever of the three known adapter types was
                                                    // passed, and the removal is notified at the tagged
                                                    // position. An untagged moreButton skips the
                                                    // notification.
                                                    if (adapter != null) {
                                                        if (adapter instanceof MainFeedAdapter) {
                                                            ((MainFeedAdapter)adapter).removeContribution(submission);
                                                        } else if (adapter instanceof ModContributionAdapter) {
                                                            ((ModContributionAdapter)adapter).removeContribution(submission);
                                                        } else if (adapter instanceof UserContributionAdapter) {
                                                            ((UserContributionAdapter)adapter).removeContribution(submission);
                                                        }
                                                        if (moreButton.getTag() != null) {
                                                            adapter.notifyItemRemoved((Integer) moreButton.getTag());
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        }
                    }).show();
                }
            });
        }
        // Voting needs both arrow buttons; voteLabel may be null and is handed through unchanged.
        if ((upvoteButton != null) && (downVoteButton != null)) {
            upvoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenericRedditOps.upvote(activity, upvoteButton, downVoteButton, voteLabel, submission, false);
                }
            });
            downVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenericRedditOps.downvote(activity, upvoteButton, downVoteButton, voteLabel, submission, false);
                }
            });
        }
    }

    /**
     * Decides whether and how a thumbnail is downloaded. The download preference is stored as
     * text: 2 loads on any network, 1 loads only on Wi-Fi, and any other value, or 1 off Wi-Fi,
     * shows ic_no_image. Example: value 1 on mobile data becomes mode 0. The view's previous
     * registration is recycled first in every case, and a new one is registered only when a
     * download starts.
     */
    public static void loadThumbnail(Activity activity, @Nullable Submission submission, ImageViewRecycler thumbnailLoader, ImageView imageView, String thumbnailURL) {
        int thumbMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getString("today_widget_settings_content_download_thumbnails", "2"));

        if ((thumbMode == 2) || ((thumbMode == 1) && (NetworkUtils.isWifiConnected(activity)))) {
        } else {
            thumbMode = 0;
        }

        thumbnailLoader.recycleView(imageView);

        if (thumbMode == 0) {
            imageView.setImageResource(R.drawable.ic_no_image);
        } else {
            // NSFW posts show the nsfw placeholder unless fetching NSFW images is enabled. A null
            // submission, as passed for native ads, is treated as not NSFW.
            if ((submission != null) && (submission.isNsfw())) {
                boolean nsfw = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_fetch_nsfw", false);
                if (nsfw) {
                    ImageLoader.getInstance().displayImage(thumbnailURL, imageView);
                    thumbnailLoader.registerView(thumbnailURL, imageView);
                } else {
                    imageView.setImageResource(R.drawable.nsfw);
                }
            } else {
                ImageLoader.getInstance().displayImage(thumbnailURL, imageView);
                thumbnailLoader.registerView(thumbnailURL, imageView);
            }
        }
    }

    /**
     * Routes a tap on a post. Links to reddit.com hosts go first to handleUrl and, if it declines,
     * to the detail view. Self posts with a provider also open the detail view. Internally
     * viewable media opens in ContentActivity, or in the right-hand web panel on a landscape
     * tablet, unless the external-browser preference is set. Everything else goes to the external
     * browser when a provider exists, or to ContentActivity with a minimal provider built from the
     * post.
     */
    public static void openSubmission(Context activity, Submission submission, MediaProvider embeddableMediaProvider) {
        String domain = submission.getDomain();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean externalBrowser = sharedPreferences.getBoolean("today_widget_settings_general_use_external_browser", false);
        // Only these three host names count as reddit here; other subdomains fall through to the
        // media branches.
        if (domain.equals("np.reddit.com") || domain.equals("www.reddit.com") || domain.equals("reddit.com")) {
            if (!GenericRedditOps.handleUrl(activity, submission.getUrl())) {
                // isMod is only ever true or null, never false. It becomes true when the activity
                // is MainActivity showing a subreddit the user moderates.
                Boolean isMod = null;
                if (activity instanceof MainActivity) {
                    Subreddit subreddit = ((MainActivity)activity).getSubreddit();
                    if ((subreddit != null) && (subreddit.isUserModerator())) {
                        isMod = true;
                    }
                }
                // The query string is stripped before opening the detail. Example:
                // /r/x/comments/abc/t/?context=3 becomes /r/x/comments/abc/t/.
                String permaLink = submission.getPermalink();
                if (permaLink != null) {
                    int queryStart = permaLink.indexOf("?");
                    if (queryStart != -1) {
                        permaLink = permaLink.substring(0, queryStart);
                    }
                }
                GenericRedditOps.openDetail(activity, permaLink, embeddableMediaProvider != null ? embeddableMediaProvider.getThumbLarge() : null, submission.getFullName(), null, isMod);
            }
        } else if ((embeddableMediaProvider != null) && (domain.startsWith("self"))) {
            Boolean isMod = null;
            if (activity instanceof MainActivity) {
                Subreddit subreddit = ((MainActivity)activity).getSubreddit();
                if ((subreddit != null) && (subreddit.isUserModerator())) {
                    isMod = true;
                }
            }
            String permaLink = submission.getPermalink();
            if (permaLink != null) {
                int queryStart = permaLink.indexOf("?");
                if (queryStart != -1) {
                    permaLink = permaLink.substring(0, queryStart);
                }
            }
            GenericRedditOps.openDetail(activity, permaLink, embeddableMediaProvider.getThumbLarge(), submission.getFullName(), null, isMod);
        } else if ((embeddableMediaProvider != null) && (embeddableMediaProvider.openInternal) && (!externalBrowser)) {
            AppUtils appUtils = AppUtils.getInstance(activity);
            // The side panel is used only on a tablet in landscape inside a BaseActivity, where
            // the right container is looked up. The panel itself is shown through MainActivity's
            // static instance.
            if ((appUtils.isTablet()) && (AppUtils.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) && (activity instanceof BaseActivity)) {
                FrameLayout frameLayout = (FrameLayout)((BaseActivity)activity).findViewById(R.id.activity_main_fragment_right_container);
                MainActivity.getInstance().showWebPanel(embeddableMediaProvider.type, embeddableMediaProvider, submission.getPermalink(), submission.getFullName(), false, frameLayout);
            } else {
                Intent intent = new Intent(activity, ContentActivity.class);
                intent.putExtra("permalink", submission.getPermalink());
                intent.putExtra("mediaProvider", embeddableMediaProvider);
                intent.putExtra("fullname", submission.getFullName());
                activity.startActivity(intent);
            }
        } else {
            // When the external-browser preference is on, a provider that could open internally
            // ends up here, and its URL goes to an ACTION_VIEW intent.
            if (embeddableMediaProvider != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(embeddableMediaProvider.url)));
            } else {
                // With no provider, a MediaProvider is assembled from the post's title, thumbnail
                // and URL, so ContentActivity receives the same extras as in the internal branch.
                MediaProvider mediaProvider = new MediaProvider(activity);
                mediaProvider.title = submission.getTitle();
                mediaProvider.setThumb(submission.getThumbnail());
                mediaProvider.url = submission.getUrl();
                Intent intent = new Intent(activity, ContentActivity.class);
                intent.putExtra("permalink", submission.getPermalink());
                intent.putExtra("mediaProvider", mediaProvider);
                intent.putExtra("fullname", submission.getFullName());
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts rows in GRID mode and items otherwise, matching the list that getItemViewType and
        // onBindViewHolder read.
        return (holderType == HOLDERTYPE.GRID) ? gridItems.size() : contributions.size();
    }

    @Override
    public boolean isEnabled() {
        // RowActionListener query; this adapter answers false for every row.
        return false;
    }

    @Override
    public void bindRow(RecyclerView.ViewHolder holder, Object data) {
        if (holder instanceof SubmissionViewHolder) {
            Submission submission = (Submission)data;
            if (selectedSubmission == submission) {
                if (selectedRedditHolder != null) {
                    selectedRedditHolder.buttonLayout.setVisibility(View.GONE);
                }
                selectedRedditHolder = (SubmissionViewHolder)holder;
                ((SubmissionViewHolder) holder).buttonLayout.setVisibility(View.VISIBLE);
            } else {
                ((SubmissionViewHolder) holder).buttonLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRowClick(RecyclerView.ViewHolder holder, Object data) {
        if (holder instanceof SubmissionViewHolder) {
            Submission submission = (Submission)data;
            if (selectedRedditHolder != null) {
                if (selectedRedditHolder != holder) selectedRedditHolder.buttonLayout.setVisibility(View.GONE);
                selectedSubmission = submission;
            }
            if (((SubmissionViewHolder) holder).buttonLayout.getVisibility() == View.VISIBLE) {
                MediaProvider mediaProvider =  MediaProvider.GetMediaProvider(activity, submission);
                Boolean mod = null;
                if (activity instanceof MainActivity) {
                    Subreddit subreddit = ((MainActivity)activity).getSubreddit();
                    if ((subreddit != null) && (subreddit.isUserModerator())) {
                        mod = true;
                    }
                }
                GenericRedditOps.openDetail(activity, submission.getPermalink(), mediaProvider.getThumbLarge(), submission.getFullName(), null, mod);
            }
            selectedRedditHolder = (SubmissionViewHolder) holder;
            ((SubmissionViewHolder) holder).buttonLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Groups a flat list into GRID rows. Ads, page ends, NoSubmission and comments each get a row
     * of their own. Other items alternate between single rows and pairs, starting with a single
     * row, and the last item is single when no partner remains. The row counter starts at zero on
     * every call. Example: S1, S2, S3, P yields [S1], [S2, S3], [P], and S1, S2, P, S3 yields
     * [S1], [S2], [P], [S3].
     */
    public ArrayList<NewsViewData<PublicContribution>> buildRows(ArrayList<PublicContribution> source) {
        ArrayList<NewsViewData<PublicContribution>> Rows = new ArrayList<>();
        if (source != null) {
            int row = 0;
            for (int i=0;i<source.size();) {
                NewsViewData rowData = new NewsViewData<PublicContribution>();
                PublicContribution submission = source.get(i);
                if ((submission instanceof AdSubmission) || (submission instanceof PageEndSubmission) || (submission instanceof NoSubmission) || (submission instanceof Comment)) {
                    rowData.lstContent.add(source.get(i++));
                    Rows.add(rowData);
                    continue;
                } else {
                    if ((row % 2 == 0) || (i == source.size()-1)) {
                        rowData.lstContent.add(source.get(i++));
                    } else {
                        rowData.lstContent.add(source.get(i++));
                        // Reading source.get(i) here stays in range because the i == size-1 test
                        // above already sent a last item to the single branch.
                        submission = source.get(i);
                        if ((submission instanceof AdSubmission) || (submission instanceof PageEndSubmission) || (submission instanceof NoSubmission) || (submission instanceof Comment)) {
                            Rows.add(rowData);
                            // A marker met as the intended partner closes the current row as a
                            // single and takes a row of its own. The counter advances for both
                            // rows, which keeps the single/pair alternation going.
                            rowData = new NewsViewData<PublicContribution>();
                            row++;
                            rowData.lstContent.add(source.get(i++));
                        } else {
                            rowData.lstContent.add(source.get(i++));
                        }
                    }
                    row++;
                    Rows.add(rowData);
                }
            }
        }
        return Rows;
    }

    public void clearItems() {
        // Empties both lists and the stored response texts and restarts page numbering at zero.
        // The ad flags, selection fields and native ads are left as they are.
        pageCount = 0;
        if (contributions != null) {
            contributions.clear();
        }
        if (gridItems != null) {
            gridItems.clear();
        }
        if (loadedFullNames != null) {
            loadedFullNames.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends one loaded page. An ArrayList listing means search results or stored posts and is
     * split into 25-item pages here; a JRAW Listing is a single network page. When result is
     * false, listing holds error text (from fetchListing, the reply's JSON), which is passed to
     * onComplete. A true result with a null listing returns without touching the spinner or
     * calling onComplete. onComplete receives a two-string array: a tag or cursor, and the raw
     * item count.
     */
    public void appendListing(boolean result, String subreddit, Object listing, final FrameLayout spinnerLayout, final String action, final IGenericOnComplete onComplete) {
        boolean isSearch = false;

        if (result) {
            if (listing != null) {
                List newListing = null;
                if (listing instanceof ArrayList) {
                    isSearch = true;
                    newListing = (ArrayList) listing;
                } else {
                    newListing = (Listing)listing;
                }

                // Records the page's response text, which loadOrAppend passes as action, for paged
                // loads only.
                if (!isSearch) {
                    if (loadedFullNames == null) {
                        loadedFullNames = new ArrayList<>();
                    }
                    if (action != null) {
                        loadedFullNames.add(action);
                    }
                }

                // currentCount is the insertion point for notifyItemRangeInserted, so it is
                // measured in rows in GRID mode and in items otherwise. It also tells whether this
                // is the first page.
                int currentCount = 0;
                if (holderType == HOLDERTYPE.GRID) {
                    currentCount = gridItems.size();
                } else {
                    currentCount = contributions.size();
                }

                ArrayList newContributions = new ArrayList();
                ArrayList pagedContributions = new ArrayList();
                // For the front page (null subreddit) and /r/all, posts pass through the user's
                // filters from Defaults. Non-post items, and every item of a named subreddit, are
                // kept unfiltered.
                if ((subreddit == null) || (subreddit.compareTo("/r/all") == 0)) {
                    ArrayList postOnly = new ArrayList();
                    for (PublicContribution p : (List<PublicContribution>)newListing) {
                        if (p instanceof Submission) {
                            Defaults defaults = Defaults.getExistingInstance();
                            if (defaults.passesFilters(Defaults.ACCOUNTTYPE.REDDIT, p)) {
                                postOnly.add(p);
                            }
                        } else {
                            postOnly.add(p);
                        }
                    }
                    newContributions.addAll(postOnly);
                } else {
                    newContributions.addAll(newListing);
                }

                boolean noMoreElements = false;
                boolean isSubredditSearch = false;

                // This test uses the unfiltered count. An empty result on an empty feed adds a
                // NoSubmission row and, for non-search loads outside pro, an ad. If filtering
                // removes every post of a non-empty page, no NoSubmission is added.
                if ((newListing.size() + currentCount) == 0) {
                    noMoreElements = true;
                    newContributions.add(new NoSubmission(null));
                }

                if (!isSearch) {
                    if (noMoreElements) {
                        if (!Defaults.isPro()) newContributions.add(new AdSubmission(null));
                    } else {
                        // A first item whose full name starts with t5_, Reddit's kind prefix for
                        // subreddits, marks the reply as a subreddit search. Such a page is not
                        // appended at all, and onComplete gets search plus the action text.
                        if ((newListing.size() > 0) && ((((PublicContribution) newListing.get(0)).getFullName().startsWith("t5_")))) {
                            isSubredditSearch = true;
                        }

                        if (!isSubredditSearch) {
                            // The first page of a non-pro feed gets an AdSubmission as its fourth
                            // item, or at the end when it has three items or fewer.
                            if (!Defaults.isPro() && (currentCount == 0)) {
                                if (newContributions.size() > 3) {
                                    newContributions.add(3, new AdSubmission(null));
                                } else {
                                    newContributions.add(new AdSubmission(null));
                                }
                            }

                            if (newContributions.size() > 0) {
                                // The page ends with a PageEndSubmission numbered with the
                                // incremented pageCount, added only when the page still has
                                // entries after filtering.
                                newContributions.add(new PageEndSubmission(null, ++pageCount, (newContributions.size() != 0)));
                            }

                            // Every third page (pageCount 3, 6, 9 and so on) gets a
                            // NativeAdSubmission at a random index within the first 25 positions,
                            // or anywhere in the page when it is shorter. It is appended at the
                            // end when the page has fewer than two entries. Example: pageCount 3
                            // with 27 entries inserts at an index from 0 to 24.
                            int adMod = pageCount % 3;
                            if (!Defaults.isPro() && (adMod == 0 && (pageCount > 0))) {
                                Random rnd = new Random(System.currentTimeMillis());
                                if (newContributions.size() < 2) {
                                    newContributions.add(new NativeAdSubmission(null));
                                } else if (newContributions.size() < 25) {
                                    newContributions.add(rnd.nextInt(newContributions.size()), new NativeAdSubmission(null));
                                } else {
                                    newContributions.add(rnd.nextInt(25), new NativeAdSubmission(null));
                                }
                            }
                        }
                    }
                } else {
                    // Search results are cut into pages of 25, with a marker after every 25 items
                    // and one at the end. Example: 60 results give markers after items 25 and 50
                    // plus a final one, raising pageCount by 3. A non-pro build then inserts an
                    // AdSubmission at index 3 of the paged list, or at its end when there are
                    // three results or fewer.
                    for (int i=0;i<newContributions.size();i++) {
                        if ((i != 0) && (i % 25 == 0)) {
                            pagedContributions.add(new PageEndSubmission(null, ++pageCount, true));
                        }
                        pagedContributions.add(newContributions.get(i));
                    }
                    pagedContributions.add(new PageEndSubmission(null, ++pageCount, true));

                    if (!Defaults.isPro()) {
                        if (newContributions.size() > 3) {
                            pagedContributions.add(3, new AdSubmission(null));
                        } else {
                            pagedContributions.add(new AdSubmission(null));
                        }
                    }
                }

                // For a non-search page the paged list is simply the built one. In GRID mode the
                // flat items still go into contributions so a later switch can regroup them, while
                // only rows built from this page are added to gridItems, so no row spans two
                // appends. The notification counts rows in GRID mode and items otherwise.
                if (!isSubredditSearch) {
                    if (!isSearch) {
                        pagedContributions = newContributions;
                    }
                    if (holderType == HOLDERTYPE.GRID) {
                        contributions.addAll(pagedContributions);
                        List<NewsViewData<PublicContribution>> newGridContributions = buildRows(pagedContributions);
                        gridItems.addAll(newGridContributions);
                        notifyItemRangeInserted(currentCount, newGridContributions.size());
                    } else {
                        contributions.addAll(pagedContributions);
                        notifyItemRangeInserted(currentCount, pagedContributions.size());
                    }
                }


                if (spinnerLayout != null) {
                    spinnerLayout.setVisibility(View.GONE);
                }
                // Callback cases: nosub with the raw count when the feed is empty; search with the
                // action text for subreddit searches; otherwise the full name of the last
                // unfiltered item, which fetchListing accepts as its after cursor, or null when
                // the page was empty.
                if (onComplete != null) {
                    if (noMoreElements) {
                        onComplete.onComplete(new String[]{"nosub", String.valueOf(newListing.size())});
                    } else if (isSubredditSearch) {
                        onComplete.onComplete(new String[]{"search", action});
                    } else if (newListing.size() > 0) {
                        onComplete.onComplete(new String[]{((PublicContribution)newListing.get(newListing.size()-1)).getFullName(), String.valueOf(newListing.size())});
                    } else {
                        onComplete.onComplete(new String[]{null, String.valueOf(newListing.size())});
                    }
                }
            }
        } else {
            if (spinnerLayout != null) {
                spinnerLayout.setVisibility(View.GONE);
            }
            if (onComplete != null) {
                // On failure the listing object is turned into text as the second element, so the
                // caller sees the error text in place of a count.
                onComplete.onComplete(new String[]{null, String.valueOf(listing)});
            }
        }
    }

    /**
     * Stored posts are appended directly. They are treated as search results because they arrive
     * as an ArrayList, and they are passed with a null action, so nothing is recorded in
     * loadedFullNames. Otherwise a page is fetched, and fetchListing's five callback values
     * (result flag, subreddit, listing, spinner, raw response text) are unpacked in that order
     * into appendListing.
     */
    public void loadOrAppend(final String subreddit, final MainActivity.SUBREDDIT subredditType, String action, FrameLayout spinnerLayout, ArrayList<PublicContribution> storedPosts, final IGenericOnComplete onComplete) {
        if ((storedPosts != null) && (storedPosts.size() > 0)) {
            appendListing(true, subreddit, storedPosts, spinnerLayout, null, onComplete);
        } else {
            fetchListing(subreddit, subredditType, action, spinnerLayout, new IGenericOnComplete() {
                @Override
                public void onCompleteParam(Object... variables) {
                    appendListing((Boolean)variables[0], (String)variables[1], variables[2], (FrameLayout) variables[3], (String) variables[4], onComplete);
                }
            });
        }
    }

    /**
     * Loads one page of 25 items after the cursor in action. Signed-in users go through the JRAW
     * client on a background thread, with results posted back to the main thread; otherwise the
     * anonymous client's callback delivers the list and JSON text. The spinner is shown first. An
     * API error or an unexpected exception is reported through Defaults or a snackbar without
     * calling onCompleteOb, so the spinner stays visible.
     */
    public static void fetchListing(final String subreddit, final MainActivity.SUBREDDIT subredditType, final String action, final FrameLayout spinnerLayout, final IGenericOnComplete onCompleteOb) {
        if (spinnerLayout != null) {
            spinnerLayout.setVisibility(View.VISIBLE);
        }
        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {
                    RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                    String subr = null;
                    String after = "";

                    if (action != null) {
                        after = action;
                    }
                    // An empty subreddit is treated like null and requests the endpoint at the
                    // root. A trailing slash is dropped so the joined path has a single separator.
                    if ((subreddit != null) && (subreddit.compareTo("")!=0)) {
                        subr = subreddit;
                    }
                    if ((subr != null) && (subr.endsWith("/"))) {
                        subr = subr.substring(0,subr.length()-1);
                    }

                    HttpRequest.Builder builder = reddit.request();
                    if (subr == null) {
                        builder.path(subredditType.getData().getEndpoint().getUri());
                    } else {
                        // The endpoint URI's first character is dropped before joining. Example:
                        // subreddit /r/pics/ and an endpoint URI of /new give the path
                        // /r/pics/new.
                        builder.path(subr + "/" + subredditType.getData().getEndpoint().getUri().substring(1));
                    }
                    // A null action is sent as an empty after parameter.
                    final RestResponse response =  reddit.execute(builder.get().query(JrawUtils.mapOf("after", after, "limit", "25")).build());
                    if (!response.hasErrors()) {
                        JsonNode node = response.getJson();
                        try {
                            // A reply that cannot be read as a Listing is passed on as JSON text
                            // instead, flagged as a failed load.
                            final Listing listing = new Listing(node.get("data"), PublicContribution.class);
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The raw response text travels as the fifth value, which
                                    // appendListing records in loadedFullNames for paged loads.
                                    onCompleteOb.onCompleteParam(true, subreddit, listing, spinnerLayout, response.getRaw());
                                }
                            });
                        } catch (IllegalArgumentException e) {
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCompleteOb.onCompleteParam(false, subreddit, JrawUtils.toJson(response.getJson()), spinnerLayout, "");
                                }
                            });
                        } catch (Exception e) {
                            Telemetry.logException(e, "AddMessageFragment");
                            Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Defaults.getExistingInstance().onApiError(response.getError());
                    }
                }
            });
        } else {
            // The anonymous client receives the same 25-item limit and cursor, and its result list
            // and JSON text fill the same callback slots as the signed-in path.
            Defaults.getExistingInstance().getRedditAnonClient().getListing(subreddit,  subredditType.getData(), 25, action, new RedditAnonClient.ResultCallback<SubmissionList>() {
                @Override
                public void onResult(final SubmissionList result) {
                    onCompleteOb.onCompleteParam(true, subreddit, result.lst , spinnerLayout, result.json);
                }
            });
        }
    }

    /**
     * Switches the layout mode. It persists the mode under feedType, requests native ads sized for
     * the new mode, rebuilds gridItems from the whole flat list when entering GRID, and drops all
     * thumbnail registrations. Because the rebuild runs buildRows once over every page, the
     * pairing can differ from the per-page grouping made during appends. It does not notify the
     * RecyclerView itself.
     */
    public void setHolderType(HOLDERTYPE type) {
        holderType = type;
        SharedPreferences prefs = Defaults.getExistingInstance().getContentPrefs();
        if (!Defaults.isPro()) reloadNativeAds();
        prefs.edit().putString("feedType", String.valueOf(holderType.getValue())).apply();
        if (holderType == HOLDERTYPE.GRID) {
            gridItems.clear();
            gridItems.addAll(buildRows(contributions));
        }

        thumbnailLoader.recycleAll();
    }

    public void reloadNativeAds() {
        // The old ads' bitmaps are recycled and the list is emptied before a new load. The
        // requested image size follows the mode: 340x340 for GRID, 100x100 for REDDIT, and 150x150
        // for card and staggered layouts.
        for (NativeAdDetails adDetails : nativeAd.getNativeAds()) {
            if (adDetails.getImageBitmap() != null) {
                adDetails.getImageBitmap().recycle();
            }
        }
        nativeAd.getNativeAds().clear();
        if (holderType == HOLDERTYPE.GRID)  {
            NativeAdPreferences adPrefs = new NativeAdPreferences();
            NativeAdPreferences.NativeAdBitmapSize size = NativeAdPreferences.NativeAdBitmapSize.SIZE340X340;
            adPrefs.setImageSize(size);
            nativeAd.loadAd(adPrefs);
        } else if (holderType == HOLDERTYPE.REDDIT)  {
            NativeAdPreferences adPrefs = new NativeAdPreferences();
            NativeAdPreferences.NativeAdBitmapSize size = NativeAdPreferences.NativeAdBitmapSize.SIZE100X100;
            adPrefs.setImageSize(size);
            nativeAd.loadAd(adPrefs);
        } else {
            NativeAdPreferences adPrefs = new NativeAdPreferences();
            NativeAdPreferences.NativeAdBitmapSize size = NativeAdPreferences.NativeAdBitmapSize.SIZE150X150;
            adPrefs.setImageSize(size);
            nativeAd.loadAd(adPrefs);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass adapter notifications and
     * gridItems.
     */
    public List<PublicContribution> getContributions() {
        return contributions;
    }

    /**
     * Holder for CARD and S_GRID rows. submission is set on each post bind, and the button bar's
     * visibility carries the selection state.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public Submission submission;
        public View rootView;
        public ImageView feedImage;
        public TextView sourceLabel;
        public TextView subredditLabel;
        public TextView subjectLabel;
        public TextView detailLabel;

        public LinearLayout buttonBar;
        public ImageButton commentsButton;
        public TextView commentCountLabel;
        public ImageButton upvoteButton;
        public ImageButton downvoteButton;
        public ImageButton saveButton;
        public ImageButton hideButton;
        public ImageButton shareButton;

        public View commentDivider;
        public LinearLayout saveLayout;
        public LinearLayout hideLayout;
        public LinearLayout shareLayout;
        public View openView;


        public CardViewHolder(View v) {
            super(v);
            rootView = v;
            feedImage = (ImageView) v.findViewById(R.id.activity_main_row_type_card_iv_feedimage);
            sourceLabel = (TextView) v.findViewById(R.id.activity_main_row_type_card_tv_source);
            subredditLabel = (TextView) v.findViewById(R.id.activity_main_row_type_card_tv_subreddit);
            subjectLabel = (TextView) v.findViewById(R.id.activity_main_row_type_card_tv_feedsubject);
            detailLabel = (TextView) v.findViewById(R.id.activity_main_row_type_card_tv_detail);

            buttonBar = (LinearLayout) v.findViewById(R.id.activity_main_row_type_card_ll_but);
            commentsButton = (ImageButton) v.findViewById(R.id.activity_main_row_type_card_but_comments);
            commentCountLabel = (TextView) v.findViewById(R.id.activity_main_row_type_card_tv_comment_count);
            upvoteButton = (ImageButton) v.findViewById(R.id.activity_main_row_type_card_but_upvote);
            downvoteButton = (ImageButton) v.findViewById(R.id.activity_main_row_type_card_but_downvote);
            saveButton = (ImageButton) v.findViewById(R.id.activity_main_row_type_card_but_save);
            hideButton = (ImageButton) v.findViewById(R.id.activity_main_row_type_card_but_hide);
            shareButton = (ImageButton) v.findViewById(R.id.activity_main_row_type_card_but_share);
            commentDivider = (View) v.findViewById(R.id.fragment_main_row_type_card_v_comment);
            saveLayout = (LinearLayout) v.findViewById(R.id.activity_main_row_type_card_ll_save);
            hideLayout = (LinearLayout) v.findViewById(R.id.activity_main_row_type_card_ll_hide);
            shareLayout = (LinearLayout) v.findViewById(R.id.activity_main_row_type_card_ll_share);
            openView = (View) v.findViewById(R.id.fragment_main_row_type_card_v_open);
        }
    }

    /**
     * Holder for a two-cell GRID row; submission and rightSubmission are set when their cells are
     * bound to posts.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder {
        public NewsViewData<Submission> row;
        public FrameLayout leftFrame;
        public ImageView leftImage;
        public TextView leftTitle;
        public TextView leftSource;
        public TextView leftSubreddit;
        public Submission submission;
        public FrameLayout rightFrame;
        public ImageView rightImage;
        public TextView rightTitle;
        public TextView rightSource;
        public TextView rightSubreddit;
        public Submission rightSubmission;

        public GridViewHolder(View v) {
            super(v);
            leftFrame = (FrameLayout) v.findViewById(R.id.fragment_main_row_type_grid_cell_frame_left);
            leftImage = (ImageView) v.findViewById(R.id.fragment_main_row_type_grid_cell_iv_image_left);
            leftTitle = (TextView) v.findViewById(R.id.fragment_main_row_type_grid_cell_tv_title_left);
            leftSource = (TextView) v.findViewById(R.id.fragment_main_row_type_grid_cell_tv_source_left);
            leftSubreddit = (TextView) v.findViewById(R.id.fragment_main_row_type_grid_cell_tv_subreddit_left);
            rightFrame = (FrameLayout) v.findViewById(R.id.fragment_main_row_type_grid_cell_frame_right);
            rightImage = (ImageView) v.findViewById(R.id.fragment_main_row_type_grid_cell_iv_image_right);
            rightTitle = (TextView) v.findViewById(R.id.fragment_main_row_type_grid_cell_tv_title_right);
            rightSource = (TextView) v.findViewById(R.id.fragment_main_row_type_grid_cell_tv_source_right);
            rightSubreddit = (TextView) v.findViewById(R.id.fragment_main_row_type_grid_cell_tv_subreddit_right);
        }
    }

    /**
     * Holder for page-end and ad rows. Outside the pro build its AdView starts loading as soon as
     * the holder is created, separately from the even-page loads triggered at bind time. banner is
     * filled in by the bind logic.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public Banner banner;
        public LinearLayout pageBar, bannerContainer;
        public ImageButton pageUpButton, pageDownButton;
        public TextView pageLabel;
        public View adView, rootView;

        public AdViewHolder(View v) {
            super(v);
            pageBar = (LinearLayout) v.findViewById(R.id.fragment_main_row_type_ad_ll_page);
            pageUpButton = (ImageButton) v.findViewById(R.id.fragment_main_row_type_ad_ib_page_up);
            pageDownButton = (ImageButton) v.findViewById(R.id.fragment_main_row_type_ad_ib_page_down);
            pageLabel = (TextView) v.findViewById(R.id.fragment_main_row_type_ad_tv_page);
            adView = v.findViewById(R.id.fragment_main_row_type_ad_view);
            bannerContainer = (LinearLayout) v.findViewById(R.id.fragment_main_row_type_ad_startappbanner);
            if (!Defaults.isPro()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ((AdView) adView).loadAd(adRequest);
                ((AdView) adView).resume();
            }
        }
    }

    /**
     * Removes the first element equal to the given one from the flat list only; called after a
     * moderator removal succeeds.
     */
    private void removeContribution(PublicContribution contribution) {
        contributions.remove(contribution);
    }

    /**
     * Returns the live list, which is null until something has been recorded.
     */
    public ArrayList<String> getLoadedFullNames() {
        return loadedFullNames;
    }

    /**
     * Creates the list on first use even when fullNames is null; a null argument is then ignored.
     */
    public  void addLoadedFullNames(ArrayList<String> fullNames) {
        if (loadedFullNames == null) {
            loadedFullNames = new ArrayList<>();
        }
        if (fullNames != null) {
            loadedFullNames.addAll(fullNames);
        }
    }

    /**
     * Drops every thumbnail registration, as setHolderType does.
     */
    public void clearThumbnailCache() {
        thumbnailLoader.recycleAll();
    }
}
