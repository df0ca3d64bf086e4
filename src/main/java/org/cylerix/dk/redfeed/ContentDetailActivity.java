/*
 * Shows one Reddit submission and its comment thread. onCreate reads the permalink and the
 * optional thumbnail, full name, target comment id and moderator flag from the intent, then starts
 * loadThumbnail and loadComments. loadComments fetches the submission with comments, using the
 * signed-in client on a background thread or the anonymous client otherwise, and bindSubmission
 * fills the header, vote buttons and adapter. A parallax header sits over the comment
 * RecyclerView: updateHeaderLayout measures the photo and header and sizes the adapter's spacer
 * item, and onScrolledBy moves the photo, header, fab and list from the list's scroll offset. Menu
 * actions post replies, edits and state changes, then reload the comments or rebuild the menu.
 */
package org.cylerix.dk.redfeed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;

import net.dean.jraw.Endpoints;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.VoteDirection;
import net.dean.jraw.models.meta.SubmissionSerializer;

import org.cylerix.dk.redfeed.adapter.ContentDetailAdapter;
import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.customwidget.ObservableScrollView;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.data.reddit.LoadMoreCommentNode;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.Telemetry;
import org.cylerix.dk.redfeed.widget.ContentDetailSearchFragment;

/**
 * Receives scroll callbacks through onScrolledBy, which is also fed by the RecyclerView's own
 * scroll listener; the touch callbacks do nothing.
 */
public class ContentDetailActivity extends BaseActivity implements ObservableScrollView.ScrollListener {

    /**
     * Width-to-height ratio used to derive the photo height. For example, a 1080 px wide image
     * gives 1080 / 1.7777777 = 607 px before the screen-height limits in updateHeaderLayout.
     */
    private static final float ASPECT_RATIO = 1.7777777F;

    private FrameLayout mFlBigView;
    private View mHeaderView;

    /**
     * Measured header height, refreshed by updateHeaderLayout. It sets the fab offset and forms
     * part of the spacer item's height.
     */
    private int mHeaderHeight;

    /**
     * When false, updateHeaderLayout leaves mPhotoHeight at 0, so no photo space is reserved and
     * the image alpha is never changed.
     */
    private boolean mHasThumb = false;

    private Animation mSlideUpAnimation;
    private Animation mSlideDownAnimation;
    /**
     * Set true when the slide-up animation starts and false when the slide-down animation starts.
     */
    private boolean mHeaderAnimating = false;

    private FrameLayout mFrameLayoutLoading;
    private View photoContainer;
    private ImageView mImageView;
    private ImageView mPlaceholderImage;

    private TextView mTvTitle;
    private TextView mTvSource;
    private TextView mTvAuthor;
    private TextView mScoreTextView;

    private RecyclerView mCommentsRecyclerView;
    private ContentDetailAdapter mCommentsAdapter;

    private Toolbar mCommentToolbar;
    private Spinner mToolbarSpSort;
    private ImageButton mUpvoteImageButton;
    private ImageButton mDownvoteImageButton;

    private FrameLayout mFlSearch;
    private FrameLayout mFabButton;
    private View mScrollChild;
    private View mPlaceholderView;

    /**
     * The Spinner reports its initial selection once after the adapter is set. That first report
     * is swallowed here so the comments are not fetched a second time alongside the loadComments
     * call in onCreate.
     */
    private boolean mSortInitialized = false;

    public LinearLayout liveCountContainer;
    public ImageView liveCountIndicator;
    public TextView liveCountView;

    public static final String EXTRA_PERMALINK = "content_detail_permalink_extra";
    public static final String EXTRA_THUMB = "content_detail_thumb_extra";
    public static final String EXTRA_FULL_NAME = "content_detail_full_name";
    public static final String EXTRA_TO_COMMENT = "content_detail_to_comment";
    public static final String EXTRA_IS_MOD = "content_detail_is_mod";
    public static final String TRANSITION_NAME_PHOTO = "photo";

    private String mToCommentExtra = null;
    private Submission mSubmission;
    private String mPermalink;
    private String mFullName;
    private String mThumb;

    /**
     * Raw string from the intent. It is null when the caller did not say, which makes onCreate
     * look up moderator status itself.
     */
    private String mIsModExtra;
    private Boolean mIsMod;

    /**
     * Last adapter item inspected while searching for the comment named by mToCommentExtra.
     */
    private Iterable<CommentNode> mCurrentComment;

    private float mFabElevation;

    /**
     * Read in layoutListener. Half of it is subtracted from the fab's translation so the fab sits
     * half its height above the header's lower edge.
     */
    private int fabHeight;

    /**
     * Photo area height in px. It is 0 without a thumbnail, and it is the scroll distance over
     * which the header collapses.
     */
    private int mPhotoHeight;

    /**
     * Twice the photo height, recomputed with it in updateHeaderLayout.
     */
    private float mCollapseRange;

    /**
     * Tasks posted here run on the main thread after onCreate returns, once the views set up in
     * onCreate exist.
     */
    private Handler mHandler = new Handler();

    // Re-measures the header once the fab and the thumbnail have their size
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Clearing headerHidden makes the next onScrolledBy reapply the collapsed positions
            // with the new sizes, instead of skipping them because the header was already marked
            // hidden.
            headerHidden = false;
            // Read on every call because the fab may still report 0 before its first layout.
            fabHeight = mFabButton.getHeight();
            updateHeaderLayout();
        }
    };


    /**
     * Scroll offset recorded at the end of each onScrolledBy call.
     */
    int lastScrollY;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Telemetry.logMessage("ContentDetailActivity created");
        boolean isDialogMode = isDialogMode();
        if (isDialogMode) applyDialogWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_detail);

        // Without extras there is no permalink to load. finish() does not end onCreate, so the
        // return is needed to skip the remaining setup.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mPermalink = getIntent().getExtras().getString(EXTRA_PERMALINK);
            mThumb = getIntent().getExtras().getString(EXTRA_THUMB);
            mFullName = getIntent().getExtras().getString(EXTRA_FULL_NAME);
            mToCommentExtra = getIntent().getExtras().getString(EXTRA_TO_COMMENT, null);
            // This key string is identical to EXTRA_IS_MOD. The value is later parsed with
            // Boolean.valueOf.
            mIsModExtra = getIntent().getExtras().getString("content_detail_is_mod", null);
        } else {
            Telemetry.logMessage("ContentDetailActivity intent null");
            finish();
            return;
        }

        Telemetry.log(4, mPermalink, new Object[]{"Content", "ContentDetailActivity"});

        // The permalink is required because it is used as the request path and is cut at
        // "/comments" to get the subreddit path.
        if (mPermalink == null){
            Telemetry.logMessage("ContentDetailActivity Permalink null");
            finish();
            return;
        }

        mCommentToolbar = (Toolbar) findViewById(R.id.comment_toolbar);
        // Shows a close icon in dialog mode and an up arrow otherwise, tinted with the toolbar
        // foreground colour.
        mCommentToolbar.setNavigationIcon(isDialogMode ? R.drawable.ic_ab_close : R.drawable.ic_up);
        if(mCommentToolbar.getNavigationIcon() != null)
            mCommentToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);

        setSupportActionBar(mCommentToolbar);
        mCommentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /* Comments */
        mToolbarSpSort = (Spinner) mCommentToolbar.findViewById(R.id.comment_toolbar_sp_sort);
        // The spinner holds the enum constants themselves, so loadComments can cast
        // getSelectedItem() straight back to SORTED_BY_COMMENT.
        ArrayAdapter<RedditAnonClient.SORTED_BY_COMMENT> adapterSort = new ArrayAdapter<>(ContentDetailActivity.this, R.layout.spinner_textview, RedditAnonClient.SORTED_BY_COMMENT.values());
        adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mToolbarSpSort.setAdapter(adapterSort);
        mToolbarSpSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // After the first callback, every new sort choice reloads the whole submission
                // with that sort.
                if (!mSortInitialized) {
                    mSortInitialized = true;
                } else {
                    Telemetry.logMessage("ContentDetailActivity mToolbarSpSort selected");
                    loadComments();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }

        });

        // Posted so that the title is cleared after onCreate, and any title applied while the
        // action bar was being set up does not stay.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                mCommentToolbar.setTitle("");
            }
        });
        /* END comments */

        mFlBigView = (FrameLayout) findViewById(R.id.activity_content_detail_big_view);
        mFabButton = (FrameLayout) findViewById(R.id.fab_button);
        // Opens the submission's link in whatever app handles ACTION_VIEW for that URL.
        mFabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The post's link is known only once the submission has loaded.
                if (mSubmission == null) return;
                String url = mSubmission.getUrl();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        mScrollChild = findViewById(R.id.activity_content_detail_scroll_view_child);
        // The list stays invisible until the posted onScrolledBy(0, 0) below has placed the header
        // and content. This avoids one frame drawn at the wrong offsets.
        mScrollChild.setVisibility(View.INVISIBLE);
        mHeaderView = findViewById(R.id.activity_content_detail_header);
        mTvTitle = (TextView) findViewById(R.id.activity_content_detail_title);
        mTvSource = (TextView) findViewById(R.id.activity_content_detail_source);
        mTvAuthor = (TextView) findViewById(R.id.activity_content_detail_author);
        photoContainer = findViewById(R.id.activity_content_detail_photo_container);
        mImageView = (ImageView) findViewById(R.id.activity_content_detail_photo);
        mFabElevation = getResources().getDimensionPixelSize(android.support.design.R.dimen.fab_elevation);


        // Uses the same value as TRANSITION_NAME_PHOTO, so a shared-element transition from the
        // calling screen can land on this image.
        ViewCompat.setTransitionName(mImageView, "photo");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onScrolledBy(0, 0);
                mScrollChild.setVisibility(View.VISIBLE);
            }
        });
        /* Image */
        if(!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(Defaults.getInstance().imageLoaderConfig);

        photoContainer.setBackgroundColor(Defaults.getThemeColor(this, R.attr.themeColorPrimary));


        /* END image */
        mScoreTextView = (TextView) findViewById(R.id.activity_content_detail_tv_score);
        mCommentsRecyclerView = (RecyclerView) findViewById(R.id.activity_content_detail_details_rv_comments);
        // Every list scroll drives the header. onScrolledBy reads the absolute offset itself and
        // uses only the sign of dy.
        mCommentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onScrolledBy(dx, dy);

            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mCommentsRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter owns emptyHolder, the spacer item that updateHeaderLayout resizes so the
        // first comment starts below the header.
        mCommentsAdapter = new ContentDetailAdapter(this, mCommentsRecyclerView, mPermalink);




        mCommentsRecyclerView.setAdapter(mCommentsAdapter);
        // With no moderator extra, the subreddit path is taken as the permalink text before
        // "/comments". For example, "/r/android/comments/abc/title" gives "/r/android". The lookup
        // is tried twice at most; if both results are null or lack a data node, setLoading is
        // never called. A permalink without "/comments" gives indexOf -1 and substring throws.
        if (mIsModExtra == null) {
            GenericRedditOps.subredditInfo(mPermalink.substring(0, mPermalink.indexOf("/comments")), new GenericRedditOps.Callback() {
                @Override
                protected void onResult(Object result) {
                    if (result != null && ((Subreddit) result).getDataNode() != null) {
                        Subreddit sub = (Subreddit) result;
                        mCommentsAdapter.setLoading(sub.isUserModerator());
                    } else {

                        GenericRedditOps.subredditInfo(mPermalink.substring(0, mPermalink.indexOf("/comments")), new GenericRedditOps.Callback() {
                            @Override
                            protected void onResult(Object result) {
                                if (result != null && ((Subreddit) result).getDataNode() != null) {
                                    Subreddit sub = (Subreddit) result;
                                    mCommentsAdapter.setLoading(sub.isUserModerator());
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Boolean.valueOf is true only for "true" in any letter case; "1", "yes" or any other
            // text gives false.
            mIsMod = Boolean.valueOf(mIsModExtra);
            mCommentsAdapter.setLoading(mIsMod);
        }

        mSlideUpAnimation = AnimationUtils.loadAnimation(ContentDetailActivity.this, R.anim.slide_up);
        mSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mHeaderAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The header and fab are hidden only after the slide-up has played, so the
                // animation is visible.
                mHeaderView.setVisibility(View.INVISIBLE);
                mFabButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mSlideDownAnimation = AnimationUtils.loadAnimation(ContentDetailActivity.this, R.anim.slide_down);
        mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mHeaderAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The header and fab become visible again at the end of the slide-down.
                mHeaderView.setVisibility(View.VISIBLE);
                mFabButton.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        mFrameLayoutLoading = (FrameLayout) findViewById(R.id.loading_frame);
        mFlSearch = (FrameLayout) findViewById(R.id.activity_content_detail_fl_search);

        mUpvoteImageButton = (ImageButton) findViewById(R.id.activity_content_detail_iv_upvote);
        mDownvoteImageButton = (ImageButton) findViewById(R.id.activity_content_detail_iv_downvote);

        liveCountContainer = (LinearLayout) findViewById(R.id.activity_content_detail_ll_live);
        liveCountIndicator = (ImageView) findViewById(R.id.activity_content_detail_iv_live);
        liveCountView = (TextView) findViewById(R.id.activity_content_detail_tv_live_count);

        // Shows the caller's thumbnail right away, before the fetch finishes. Without one,
        // loadThumbnail sizes the header with no photo.
        loadThumbnail();
        loadComments();
    }

    @Override
    protected void onResume() {
        // The null checks cover an onCreate that called finish() and returned before the adapter
        // was created; resume, pause and destroy can still run afterwards.
        if (mCommentsAdapter != null) {
            mCommentsAdapter.resumeLive();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mCommentsAdapter != null) {
            mCommentsAdapter.stopLive();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mCommentsAdapter != null) mCommentsAdapter.releaseLive();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new orientation changes the image width, and so the photo height, the spacer height
        // and the scroll translations.
        updateHeaderLayout();
    }

    /**
     * Runs on the main thread after each successful fetch, so it runs again on every sort change,
     * refresh, reply or edit. It rebinds every header field and replaces the click listeners set
     * earlier.
     */
    private void bindSubmission() {
        // Rebuilds the options menu, whose items depend on whether mSubmission is loaded, who
        // wrote it and its saved and hidden state.
        invalidateOptionsMenu();

        mTvTitle.setText(this.mSubmission.getTitle());
        mTvTitle.setClickable(true);
        mTvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Defaults.buildMessageDialog(ContentDetailActivity.this, mSubmission.getTitle()).show();
            }
        });
        // Subreddit path from the loaded submission's permalink, cut the same way as in onCreate.
        final String subredditPath = this.mSubmission.getPermalink().substring(0, this.mSubmission.getPermalink().indexOf("/comments"));
        mTvSource.setText(subredditPath);


        final AlertDialog.Builder builder = new AlertDialog.Builder(ContentDetailActivity.this);
        // Item 0 opens MainActivity on the subreddit path via the "toSub" extra; item 1 opens
        // UserProfileActivity for the author via "authorextra".
        builder.setItems(new CharSequence[]{subredditPath, mSubmission.getAuthor()}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent mainIntent = new Intent(ContentDetailActivity.this, MainActivity.class);
                        mainIntent.putExtra("toSub", subredditPath);
                        startActivity(mainIntent);
                        break;
                    }
                    case 1: {
                        Intent userIntent = new Intent(ContentDetailActivity.this, UserProfileActivity.class);
                        userIntent.putExtra("authorextra", mSubmission.getAuthor());
                        startActivity(userIntent);
                        break;
                    }
                }
            }
        });
        mTvSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.show();
            }
        });
        mTvSource.setClickable(true);

        // Author name followed by the post age as relative text from Defaults.timeAgo.
        mTvAuthor.setText(this.mSubmission.getAuthor() + " " +  Defaults.getInstance().timeAgo(this.mSubmission.getCreatedUtc()));

        mTvAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.show();
            }
        });
        mTvAuthor.setClickable(true);

        mScoreTextView.setText(String.valueOf(mSubmission.getScore()));
        mCommentsAdapter.setSubmission(mSubmission);

        // The header is re-measured and the adapter refreshed together, after setSubmission has
        // given the adapter its new data.
        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                layoutListener.onGlobalLayout();
                mCommentsAdapter.notifyDataSetChanged();
            }
        });

        // Removes the overlay that loadComments showed.
        mFrameLayoutLoading.setVisibility(View.GONE);
        // Preference that allows NSFW images. It defaults to false when it was never set.
        boolean fetchNsfw = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("today_widget_settings_content_fetch_nsfw", false);

        // A thumbnail came from the caller. The media provider only decides whether that image is
        // replaced by the NSFW placeholder and whether the gallery also gets the link URL.
        if (mThumb != null && mThumb.compareTo("") != 0) { // There is a mThumb
            final MediaProvider provider = MediaProvider.GetMediaProvider(ContentDetailActivity.this, mSubmission);
            if (provider != null) {
                if (!fetchNsfw && provider.resourceThumb == R.drawable.nsfw) {
                    mHasThumb = true;
                    // loadThumbnail() has already started the caller's image and made it open
                    // the gallery; both are undone.
                    ImageLoader.getInstance().cancelDisplayTask(mImageView);
                    photoContainer.setOnClickListener(null);
                    mImageView.setImageResource(R.drawable.nsfw);
                    layoutListener.onGlobalLayout();
                } else {
                    this.photoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(ContentDetailActivity.this, GalleryActivity.class);
                            i.putExtra("paths", new ArrayList<>(Arrays.asList(mThumb)));
                            // The "url" extra is added only when the provider reports hasMeta.
                            if (provider.hasMeta) {
                                i.putExtra("url", mSubmission.getUrl());
                            }
                            startActivity(i);
                        }
                    });
                }
            }
            // Wires the vote buttons and score view for this submission. In this branch no media
            // provider is passed.
            MainFeedAdapter.bindSubmissionActions(ContentDetailActivity.this, null, null, mSubmission, null, null, null, null, null, null, mUpvoteImageButton, mDownvoteImageButton, mScoreTextView);
        } else {
            // No thumbnail came from the caller, so one is derived. If provider.resourceThumb is
            // 0, or it is the NSFW drawable and NSFW fetching is on, the large thumbnail becomes
            // mThumb and is loaded. Any other value leaves the header without a photo. mThumb
            // keeps the value, so later rebinds take the branch above.
            MediaProvider provider = MediaProvider.GetMediaProvider(ContentDetailActivity.this, mSubmission);
            if (provider != null) {
                if (provider.resourceThumb == 0) {
                    mThumb = provider.getThumbLarge();
                } else if (fetchNsfw && provider.resourceThumb == R.drawable.nsfw) {
                    mThumb = provider.getThumbLarge();
                }
                if (mThumb != null && mThumb.compareTo("") != 0) {
                    loadThumbnail();
                }
            }
            MainFeedAdapter.bindSubmissionActions(ContentDetailActivity.this, null, null, mSubmission, provider, null, null, null, null, null, mUpvoteImageButton, mDownvoteImageButton, mScoreTextView);
        }

        // Only an existing vote changes the icons and score colour; with no vote, the views keep
        // whatever they already showed.
        if (mSubmission.getVote() == VoteDirection.UPVOTE) {
            mUpvoteImageButton.setImageResource(R.drawable.ic_upvote_enabled);
            mScoreTextView.setTextColor(getResources().getColor(R.color.colorUpvote));
        } else if (mSubmission.getVote() == VoteDirection.DOWNVOTE) {
            mDownvoteImageButton.setImageResource(R.drawable.ic_downvote_enabled);
            mScoreTextView.setTextColor(getResources().getColor(R.color.colorDownvote));
        }

        // Scrolls to the comment id passed in EXTRA_TO_COMMENT, comparing each adapter item from
        // position 2 onward. Items that are not CommentNode, such as load-more entries, are
        // skipped. Only the first match is used.
        if (mToCommentExtra != null) {
            for (int i = 2; i < mCommentsAdapter.getItemCount(); i++) {
                mCurrentComment = mCommentsAdapter.getItem(i);
                if (mCurrentComment instanceof CommentNode && ((CommentNode) mCurrentComment).getComment().getId().compareTo(mToCommentExtra) == 0) {
                    mCommentsRecyclerView.smoothScrollToPosition(i);
                    break;
                }
            }
        }

    }

    /**
     * Shows the loading overlay and fetches the submission with comments using the spinner's
     * current sort. On success the result goes to bindSubmission on the main thread. Signed-in
     * users go through the authenticated RedditClient on a background thread; otherwise the
     * anonymous client is used.
     */
    private void loadComments() {
        mFrameLayoutLoading.setVisibility(View.VISIBLE);

        // During onCreate no selection has been made yet, so this is the spinner's first entry.
        final RedditAnonClient.SORTED_BY_COMMENT sortBy = (RedditAnonClient.SORTED_BY_COMMENT) mToolbarSpSort.getSelectedItem();
        if(Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)){
            Telemetry.logMessage("ContentDetailActivity Fetching comments");
            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        RedditClient r = Defaults.getInstance().getUserClient();
                        // Requests the permalink path with a "sort" query taken from the enum's
                        // value, as a raw request rather than a typed JRAW call.
                        final RestResponse response = r.execute(r.request()
                                .path(mPermalink)
                                .query(net.dean.jraw.JrawUtils.mapOf("sort", sortBy.getValue()))
                                .build());

                        if (!response.hasErrors()) {
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Parsing happens on the main thread. If the JSON cannot
                                        // be turned into a submission, the error is logged and the
                                        // activity closes.
                                        mSubmission = SubmissionSerializer.withComments(response.getJson(), sortBy.getSort());
                                        bindSubmission();
                                    } catch (Exception e) {
                                        Telemetry.logException(e, new Object[]{"ContentDetailActivity", "Comment Fetch"});
                                        finish();
                                    }
                                }
                            });
                        } else {
                            // On an API error the result goes to Defaults.onApiError;
                            // bindSubmission is not called, so the loading overlay stays up.
                            Defaults.getInstance().onApiError(response.getError());
                        }
                    } catch (Exception e) {
                        // Network or client exceptions are logged and reported with a short
                        // snackbar, without a retry.
                        Telemetry.logException(e, new Object[]{"ContentDetailActivity"});
                        Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
        // Not logged in: fetch through the anonymous client
            Telemetry.logMessage("ContentDetailActivity Fetching comments");
            try {
                Defaults.getInstance().getRedditAnonClient().getSubmissionWithComments(mPermalink, sortBy, new RedditAnonClient.ResultCallback<Submission>() {
                    @Override
                    public void onResult(Submission submission) {
                        mSubmission = submission;
                        bindSubmission();
                    }
                });
            } catch (Exception e) {
                Telemetry.logException(e, new Object[]{"ContentDetailActivity"});
                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts loading mThumb into the photo view and makes the photo open the gallery with that one
     * path. The header is re-measured when the bitmap arrives. If loading fails or is cancelled,
     * nothing else happens.
     */
    private void loadThumbnail() {
        if (mThumb != null && mThumb.compareTo("") != 0) {
            Telemetry.logMessage("ContentDetailActivity Fetching thumb");
            // Set before the bitmap arrives so that updateHeaderLayout already reserves the photo
            // area.
            mHasThumb = true;
            ImageLoader.getInstance().displayImage(mThumb, mImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }
                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Re-measures once the image is shown, because the photo height is derived
                    // from mImageView's width.
                    layoutListener.onGlobalLayout();
                }
                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });

            photoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ContentDetailActivity.this, GalleryActivity.class);
                    i.putExtra("paths", new ArrayList<>(Arrays.asList(mThumb)));
                    startActivity(i);
                }
            });

        } else {
            // No thumbnail: the header and spacer are sized straight away without a photo area.
            layoutListener.onGlobalLayout();
        }
    }

    private void applyDialogWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.alpha = 1.0f;
        params.dimAmount = 0.4f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);
    }

    private boolean isDialogMode() {
        return false;
    }

    /**
     * Derives the photo height, sets the photo container and spacer item to it, then reapplies the
     * scroll translations. Portrait example: width 1080 on a 1920 px screen gives 607, which is
     * not above 960, so it stays 607 unless the big view is under 911 px tall. Landscape example:
     * width 1920 on a 1080 px screen gives 1080, then 607, then 341, since each value above 540 is
     * divided again.
     */
    private void updateHeaderLayout() {

        mHeaderHeight = mHeaderView.getHeight();
        mPhotoHeight = 0;
        if (mHasThumb) {
            // Width divided by the aspect ratio. The image view has width 0 before layout, which
            // gives 0.
            mPhotoHeight = (int) (mImageView.getWidth() / ASPECT_RATIO);
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            // Display.getSize is used from API 14 onward; older versions fall back to the separate
            // width and height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            int height = size.y;
            while (mPhotoHeight > height / 2 ) mPhotoHeight = (int) (mPhotoHeight / ASPECT_RATIO);
            // The photo is also capped at two thirds of the root frame's height.
            mPhotoHeight = Math.min(mPhotoHeight, mFlBigView.getHeight() *2/3);
            mCollapseRange = (float) mPhotoHeight * 2;
        }


        ViewGroup.LayoutParams lp;
        ViewGroup.MarginLayoutParams mlp;

        lp = photoContainer.getLayoutParams();
        if (lp.height != mPhotoHeight) {
            lp.height = mPhotoHeight;
            photoContainer.setLayoutParams(lp);
        }


        // The spacer's layout params can be null before it has been attached. A fresh MATCH_PARENT
        // / WRAP_CONTENT set is used in that case.
        mlp = (ViewGroup.MarginLayoutParams) mCommentsAdapter.emptyHolder.itemView.getLayoutParams();
        if(mlp == null) mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = (int)Defaults.getInstance().dpToPx(4f);
        // The spacer covers header plus photo plus 4 dp. For example, 300 + 607 + 12 at a density
        // of 3 gives 919 px. It is reset only when its height differs, so an unchanged size causes
        // no extra layout request.
        if (mCommentsAdapter.emptyHolder.itemView.getHeight() != mHeaderHeight + mPhotoHeight + margin) {
            mlp.height =  (mHeaderHeight + mPhotoHeight) + margin;
            mCommentsAdapter.emptyHolder.itemView.setLayoutParams(mlp);
        }

        // Keeps the scrolling list drawn above the header and photo inside the root frame.
        mFlBigView.bringChildToFront(mScrollChild);
        mScrollChild.bringToFront();
        onScrolledBy(0, 0);
    }

    private float mpendingOffset = 0;

    /**
     * Maps a value linearly onto 0..1 within the range; for example, 150 in 0..600 gives 0.25.
     * Values outside the range give results below 0 or above 1, which the caller clamps.
     * onScrolledBy calls it only when mPhotoHeight is non-zero, so the equal-bounds exception
     * cannot come from there.
     */
    public float normalize(int current_value, int min_range, int max_range) {
        if(min_range==max_range) throw  new IllegalArgumentException("Max (" + max_range + ") cannot equal min (" + min_range + ")");
        return ((float)(current_value-min_range)) / (max_range-min_range);
    }

    int scrollY = 0;
    /**
     * True once the collapsed positions have been applied. While it stays true and progress is 1,
     * onScrolledBy moves nothing.
     */
    boolean headerHidden = false;
    /**
     * pinnedDown, pinnedUp and wasPinned form a small state machine in onScrolledBy that holds the
     * header at its collapsed positions while scrolling near the collapse point.
     */
    boolean pinnedDown = false;
    boolean pinnedUp = false;
    boolean wasPinned = false;

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {

    }

    @Override
    public void onBackPressed() {
        // When the search results fragment is showing, Back closes it: the results bar is hidden,
        // the adapter's search term is cleared, and the fragment is removed and popped. The press
        // is consumed. Null entries in the fragment list fail the instanceof test and are skipped.
        if(getSupportFragmentManager().getFragments() != null){
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ContentDetailSearchFragment) {
                    mFlSearch.setVisibility(View.GONE);
                    mCommentsAdapter.setSortOrder(null);
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    getSupportFragmentManager().popBackStack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Uses the list's absolute scroll offset. progress is scrollY divided by the photo height,
     * clamped to 0..1. Example with a 600 px photo and scrollY 150: progress is 0.25, the header
     * and fab use offset 600, the photo moves 75 (half speed), and the list content moves up 150.
     * At scrollY 800, progress is 1, so the header stays at 600, the photo at 300 and the list at
     * -600.
     */
    @Override
    public void onScrolledBy(int dx, int dy) {
        scrollY = mCommentsRecyclerView.computeVerticalScrollOffset();

        Log.d("scrolly", String.valueOf(scrollY));


        // With no photo, progress stays 1, so only the collapsed positions are ever used.
        float progress = 1.0f;
        float offset = Math.max(mPhotoHeight, scrollY);

        if (mPhotoHeight != 0){
            progress = Math.min(Math.max(normalize(scrollY, 0, mPhotoHeight), 0), 1);
        }
        // pause after when the headers hide
        if (dy > 0 && headerHidden && progress != 1f) {
            pinnedDown = true;
            progress = 1f;
        } else if (dy > 0 && pinnedDown && progress == 1f) {
            pinnedDown = false;
            pinnedUp = true;
            wasPinned = true;
        } else if (dy < 0 && pinnedUp && progress != 1f) {
            pinnedUp = false;
            wasPinned = false;
            pinnedDown = true;
             progress = 1f;
        } else if (dy < 0 && pinnedDown && progress != 1f){
            progress = 1f;
        } else if (dy < 0 && (pinnedDown || !wasPinned) && progress == 1f){
            pinnedDown = false;
        }

        // Any partial progress clears headerHidden, so reaching 1 again applies the collapsed
        // positions once more.
        if(progress != 1f) headerHidden = false;
        if(scrollY > mCollapseRange){
        }
        lastScrollY = scrollY;

        // Partial collapse: the views follow scrollY continuously.
        if (progress != 1.0f) {
            mHeaderView.setTranslationY(offset);
            mFabButton.setTranslationY(mHeaderHeight + offset - fabHeight / 2);
            photoContainer.setTranslationY(scrollY * 0.5f);
            mScrollChild.setTranslationY(-scrollY);
        } else if (!headerHidden) {
            headerHidden = true;
            mHeaderView.setTranslationY((float) mPhotoHeight);
            mFabButton.setTranslationY((float) mPhotoHeight + mHeaderHeight - fabHeight / 2);
            photoContainer.setTranslationY((float) mPhotoHeight * 0.5f);
            mScrollChild.setTranslationY((float) -mPhotoHeight);
        }

        if (mHasThumb && mPhotoHeight > 0){
            // Falls linearly from 255 at scrollY 0 to 0 at the photo height, and goes negative
            // beyond it. For example, 150 of 600 gives 191.
            int alpha = (255 * (mPhotoHeight - scrollY)) / mPhotoHeight;
            ViewCompat.setAlpha(mImageView, alpha);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_content_detail, menu);
        // mutate() gives the reply icon its own drawable state, so the tint does not reach other
        // users of the same resource.
        menu.findItem(R.id.menu_content_detail_action_reply).getIcon().mutate().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.menu_content_detail_action_refresh).getIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        // Edit and delete are hidden until the submission loads, and also when the logged-in user
        // is not the author. Without a login they stay visible and report the login requirement
        // when chosen. Save, hide, share and open in browser also wait for the submission.
        if (mSubmission != null){
            if (Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT) && mSubmission.getAuthor().compareTo(Defaults.getInstance().getUserClient().getAuthenticatedUser()) != 0){
                menu.findItem(R.id.menu_content_detail_action_edit).setVisible(false);
                menu.findItem(R.id.menu_content_detail_action_delete).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_content_detail_action_edit).setVisible(false);
            menu.findItem(R.id.menu_content_detail_action_delete).setVisible(false);
            menu.findItem(R.id.menu_content_detail_action_save).setVisible(false);
            menu.findItem(R.id.menu_content_detail_action_hide).setVisible(false);
            menu.findItem(R.id.menu_content_detail_action_share).setVisible(false);
            menu.findItem(R.id.menu_content_detail_action_open_external).setVisible(false);
        }

        /* NSFW */
        menu.findItem(R.id.menu_content_detail_action_nsfw).setVisible(false);

        /* Save */
        MenuItem action_save = menu.findItem(R.id.menu_content_detail_action_save);
        if (mSubmission != null) {
            if (mSubmission.isSaved()) {
                action_save.setTitle(R.string.unsave);
                action_save.setNumericShortcut('u');
            } else {
                action_save.setTitle(R.string.save);
                action_save.setNumericShortcut('s');
            }
        }
        // Selection runs hide only when the shortcut is 'h'. The 'u' set here, or any other
        // shortcut, runs unhide.
        if (mSubmission != null && mSubmission.isHidden()) {
            MenuItem action_hide = menu.findItem(R.id.menu_content_detail_action_hide);
            action_hide.setTitle(R.string.unhide);
            action_hide.setNumericShortcut('u');
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reply and edit need a Reddit login. Without one, a snackbar is shown and the result
        // comes from the superclass instead of true.
        if (id == R.id.menu_content_detail_action_reply) {
            if(!Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            } else {
                Telemetry.logMessage("ContentDetailActivity reply clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The reply dialog uses the post-message layout; AddPostFragment.SetPostButtons
                // returns its text field.
                View container = LayoutInflater.from(this).inflate(R.layout.fragment_add_post_message, null, false);
                final EditText replyInput = AddPostFragment.SetPostButtons(this, container);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Telemetry.logMessage("ContentDetailActivity Reply");
                        Defaults.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                RedditClient r = Defaults.getInstance().getUserClient();
                                // Posts a comment on the thing named by the EXTRA_FULL_NAME value.
                                // On success the whole submission is reloaded on the main thread
                                // so the new reply appears.
                                RestResponse response = r.execute(r.request()
                                        .endpoint(Endpoints.COMMENT)
                                        .post(net.dean.jraw.JrawUtils.mapOf("api_type", "json", "text", replyInput.getText().toString(), "thing_id", mFullName))
                                        .build());
                                if (!response.hasErrors()) {
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadComments();
                                        }
                                    });
                                } else {
                                    // A failed post is logged and a snackbar shown; the dialog
                                    // text is not kept.
                                    Telemetry.logException(new Exception("ContentDetailActivity Reply"), new Object[0]);
                                    Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setView(container);
                builder.show();
            }
        } else if (id == R.id.menu_content_detail_action_refresh) {
            loadComments();
        } else if (id == R.id.menu_content_detail_action_open_external) {
            // Builds the web address from the site root and the submission permalink. The item is
            // hidden until mSubmission has loaded.
            String url = "http://www.reddit.com/" + mSubmission.getPermalink();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else if (id == R.id.menu_content_detail_action_search) {
            Telemetry.logMessage("ContentDetailActivity refresh clicked");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText searchInput = new EditText(this);
            searchInput.setHint(R.string.search);
            builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // An empty query only hides the results bar.
                    if (searchInput.getText().toString().equals("")) {
                        mFlSearch.setVisibility(View.GONE);
                    } else {
                        mFlSearch.setVisibility(View.VISIBLE);
                        ArrayList<Integer> filteredPositions = new ArrayList<>();
                        String searchString = searchInput.getText().toString();
                        // Collects adapter positions from 2 onward whose comment body contains the
                        // query, using case-sensitive String.contains. Load-more items are
                        // skipped.
                        for (int i = 2; i < mCommentsAdapter.getItemCount(); i++){
                            Iterable<CommentNode> currentComment = mCommentsAdapter.getItemAt(i);
                            if(currentComment instanceof LoadMoreCommentNode) continue;
                            if (((CommentNode)currentComment).getComment().getBody().contains(searchString)) filteredPositions.add(i);
                        }
                        ContentDetailSearchFragment csf = ContentDetailSearchFragment.newInstance(filteredPositions);
                        csf.setRecyclerView(mCommentsRecyclerView);
                        // commitAllowingStateLoss lets the results fragment be added from the
                        // dialog callback even if state has already been saved. The back-stack
                        // entry is what onBackPressed pops.
                        getSupportFragmentManager().beginTransaction().add(R.id.activity_content_detail_fl_search, csf).addToBackStack("ContentDetailSearchFragment").commitAllowingStateLoss();
                        // Passes the query to the adapter; onBackPressed passes null to clear it.
                        mCommentsAdapter.setSortOrder(searchString);
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setView(searchInput).show();

        } else if (id == R.id.menu_content_detail_action_edit) {
            if(!Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            } else {
                Telemetry.logMessage("ContentDetailActivity edit clicked");
                final AlertDialog.Builder builder = new AlertDialog.Builder(ContentDetailActivity.this);
                View container = LayoutInflater.from(this).inflate(R.layout.fragment_add_post_message, null, false);
                final EditText editInput = AddPostFragment.SetPostButtons(this, container);

                // Jackson's asText() yields "null" for a JSON null, so both "null" and empty text
                // leave the field blank instead of prefilling it.
                JsonNode selfText = mSubmission.getDataNode().get("selftext");
                if (selfText != null && selfText.asText().compareTo("null") != 0 && selfText.asText().compareTo("") != 0)
                    editInput.setText(selfText.asText());
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Defaults.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                RedditClient r = Defaults.getInstance().getUserClient();
                                // Replaces the text of the thing named by mFullName, then reloads
                                // the submission on success.
                                RestResponse response = r.execute(r.request()
                                        .endpoint(Endpoints.EDITUSERTEXT)
                                        .post(JrawUtils.mapOf("api_type", "json", "text", editInput.getText().toString(), "thing_id", mFullName))
                                        .build());
                                if (!response.hasErrors()) {
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadComments();
                                        }
                                    });
                                } else {
                                    Telemetry.logException(new Exception("ContentDetailActivity Edit"), new Object[0]);
                                    Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setView(container);
                builder.show();
            }
        } else if (id == R.id.menu_content_detail_action_share) {
            GenericRedditOps.share(this, mSubmission);
        } else if (id == R.id.menu_content_detail_action_save) {
            // The shortcut set in onCreateOptionsMenu picks save or unsave. On success the menu is
            // rebuilt so the title and shortcut flip.
            if (item.getNumericShortcut() == 's'){
                GenericRedditOps.save(this, null, item, mSubmission, new GenericRedditOps.Callback(){
                    @Override
                    protected void onSuccess() {
                        invalidateOptionsMenu();
                    }
                });
            } else {
                GenericRedditOps.unsave(this, null, item, mSubmission, new GenericRedditOps.Callback(){
                    @Override
                    protected void onSuccess() {
                        invalidateOptionsMenu();
                    }
                });
            }
        } else if (id == R.id.menu_content_detail_action_hide) {
            if (item.getNumericShortcut() == 'h'){
                GenericRedditOps.hide(this, null, item, mSubmission, new GenericRedditOps.Callback(){
                    @Override
                    protected void onSuccess() {
                        invalidateOptionsMenu();
                    }
                });
            } else {
                GenericRedditOps.unhide(this, null, item, mSubmission, new GenericRedditOps.Callback(){
                    @Override
                    protected void onSuccess() {
                        invalidateOptionsMenu();
                    }
                });
            }
        } else if (id == R.id.menu_content_detail_action_delete) {
            // After a successful delete the submission is fetched again and rebound.
            GenericRedditOps.delete(this, mSubmission, new GenericRedditOps.Callback(){
                @Override
                protected void onSuccess() {
                    loadComments();
                }
            });
        } else if (id == R.id.menu_content_detail_action_nsfw) {
            GenericRedditOps.delete(this, mSubmission, new GenericRedditOps.Callback(){
                @Override
                protected void onSuccess() {
                    loadComments();
                }
            });
        } else {
            // Unhandled items go to the superclass; every handled branch returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
