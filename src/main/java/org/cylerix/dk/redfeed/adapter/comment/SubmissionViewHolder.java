/*
 * Binds one Reddit submission into a feed row and wires its links. The constructor looks up every
 * child view once, records the score's starting text size and sets up a thumbnail loader wrapper
 * and listener. Each later call to bind restyles the reused row. It picks a thumbnail source,
 * builds a styled title line and a clickable detail line, sets the score, comment count and vote
 * arrows, and then passes the row to the optional listener and to the shared submission action
 * binder. The listener keeps the last downloaded bitmap in a field, and the next bind that starts
 * a download recycles it.
 */
package org.cylerix.dk.redfeed.adapter.comment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.dean.jraw.models.DistinguishedStatus;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.VoteDirection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cylerix.dk.redfeed.BaseActivity;
import org.cylerix.dk.redfeed.BaseActivity.THEME;
import org.cylerix.dk.redfeed.DrawerFragment;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.customwidget.ColoredBoxSpan;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;
import org.cylerix.dk.redfeed.shared.NetworkUtils;

public class SubmissionViewHolder extends RecyclerView.ViewHolder {
    public View rowView;
    public Submission submission;
    /**
     * Stays -1 only until the constructor reads the score view's size. Bind always sizes the score
     * from this baseline, so shrinking a large score never builds up across reuses of the holder.
     */
    private float defaultTextSize = -1;
    public LinearLayout buttonLayout;
    public ImageButton upvoteButton;
    public TextView scoreView;
    public ImageButton downvoteButton;
    public ImageView thumbnailView;
    public TextView titleView;
    public TextView detailView;
    public Button commentsButton;
    public Button shareButton;
    public Button saveButton;
    public Button hideButton;
    public ImageButton moreButton;

    /**
     * Wraps the thumbnail view so a pending image load for this holder can be cancelled before the
     * view shows another item.
     */
    private ImageViewAware thumbnailAware;
    /**
     * Set by the listener when a load completes. The next bind that takes the download path
     * recycles it.
     */
    private Bitmap thumbnailBitmap;
    private ImageLoadingListener thumbnailListener;

    public SubmissionViewHolder(View rowView) {
        super(rowView);
        this.rowView = rowView;
        buttonLayout = (LinearLayout)rowView.findViewById(R.id.activity_main_row_type_reddit_ll_buttons);
        upvoteButton = (ImageButton)rowView.findViewById(R.id.activity_main_row_type_reddit_but_upvote);
        scoreView = (TextView)rowView.findViewById(R.id.activity_main_row_type_reddit_tv_score);
        downvoteButton = (ImageButton)rowView.findViewById(R.id.activity_main_row_type_reddit_but_downvote);
        thumbnailView = (ImageView)rowView.findViewById(R.id.activity_main_row_type_reddit_iv_image);
        titleView = (TextView)rowView.findViewById(R.id.activity_main_row_type_reddit_tv_title);
        detailView = (TextView)rowView.findViewById(R.id.activity_main_row_type_reddit_tv_detail);
        commentsButton = (Button)rowView.findViewById(R.id.activity_main_row_type_reddit_but_comment_count);
        shareButton = (Button)rowView.findViewById(R.id.activity_main_row_type_reddit_but_share);
        saveButton = (Button)rowView.findViewById(R.id.activity_main_row_type_reddit_but_save);
        hideButton = (Button)rowView.findViewById(R.id.activity_main_row_type_reddit_but_hide);
        moreButton = (ImageButton)rowView.findViewById(R.id.activity_main_row_type_reddit_but_more);
        // Read before any bind changes the size, so it reflects the layout's own value.
        defaultTextSize = scoreView.getTextSize();

        thumbnailAware = new ImageViewAware(thumbnailView);
        // Only a completed load matters here: it keeps the bitmap for later recycling, and the
        // other callbacks do nothing.
        thumbnailListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {}

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                thumbnailBitmap = bitmap;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {}
        };
    }

    /**
     * Rebinds every visual property, because the holder may still show an earlier item. A null
     * listener means no row or detail click handlers are set, and no adapter is passed on. The
     * position is stored on the more button.
     */
    public void bind(final Activity activity, @Nullable final RowActionListener rowActionListener, final Submission item, Submission selectedSubmission, final SubmissionViewHolder selectedHolder, final ImageViewRecycler imageRecycler, int position) {
        BaseActivity.applyThemeToView(rowView, THEME.REDDIT_BACKGROUND);
        BaseActivity.applyThemeToView(titleView, THEME.REDDIT_TITLE);
        BaseActivity.applyThemeToView(detailView, THEME.REDDIT_POST_TIME);
        BaseActivity.applyThemeToView(commentsButton, THEME.REDDIT_COMMENT_COUNT);
        BaseActivity.applyThemeToView(shareButton, THEME.REDDIT_SHARE);
        BaseActivity.applyThemeToView(saveButton, THEME.REDDIT_SAVE);
        BaseActivity.applyThemeToView(hideButton, THEME.REDDIT_HIDE);
        BaseActivity.applyThemeToView(moreButton, THEME.REDDIT_MORE);

        submission = item;
        // Starts from the submission's own thumbnail URL. When a media provider exists, its small
        // thumbnail URL replaces it.
        String thumbUrl = item.getThumbnail();
        int backcolor = Defaults.getThemeColor(activity, R.attr.themeColorBackground);

        MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, item);

        if (mediaProvider != null) {
            thumbUrl = mediaProvider.getThumbSmall();
        }

        thumbnailView.setBackgroundColor(backcolor);
        // A positive resourceThumb means the provider supplies a bundled drawable, so no network
        // load is needed.
        if(mediaProvider != null && mediaProvider.resourceThumb > 0 ) {
            // A load still pending for the previously bound item would replace the drawable.
            ImageLoader.getInstance().cancelDisplayTask(thumbnailAware);
            thumbnailView.setImageResource(mediaProvider.resourceThumb);
        } else {
            // The path that may download: a placeholder is shown first, the previously loaded
            // bitmap is recycled, and any pending load for this view is cancelled before a new one
            // can start.
            thumbnailView.setImageResource(R.drawable.today_widget_row_background);
            if(thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
            }
            ImageLoader.getInstance().cancelDisplayTask(thumbnailAware);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // A stored value of "2" (the default) always downloads and "1" downloads only on
            // Wi-Fi. Any other number shows the no-image icon.
            String downloadThumbnails = sharedPreferences.getString("today_widget_settings_content_download_thumbnails", "2");
            int downloadThumbnailsInt = Integer.valueOf(downloadThumbnails);
            // Runs before any registerView call below. A download registers the URL with the view
            // only when it actually starts.
            imageRecycler.recycleView(thumbnailView);

            if(downloadThumbnailsInt == 2 || (downloadThumbnailsInt == 1 && NetworkUtils.isWifiConnected(activity))) {
                // NSFW thumbnails download only when the fetch-NSFW preference is on. It defaults
                // to false, in which case the NSFW drawable is shown.
                if(item.isNsfw()) {
                    SharedPreferences defaultsharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    boolean downloadNsfwValue = defaultsharedPreferences.getBoolean("today_widget_settings_content_fetch_nsfw", false);

                    if(downloadNsfwValue) {
                        ImageLoader.getInstance().displayImage(thumbUrl, thumbnailAware, thumbnailListener);
                        imageRecycler.registerView(thumbUrl,thumbnailView);
                    } else {
                       thumbnailView.setImageResource(R.drawable.nsfw);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(thumbUrl, thumbnailAware, thumbnailListener);
                    imageRecycler.registerView(thumbUrl,thumbnailView);
                }
            } else {
                thumbnailView.setImageResource(R.drawable.ic_no_image);
            }
        }

        // The field comes from the raw JSON node. Jackson renders a JSON null as the text "null",
        // so the next check turns that into an empty flair. A flair that is literally "null" is
        // dropped as well.
        String flair = item.getDataNode().get("link_flair_text").asText();

        if(flair.compareTo("null") == 0) {
            flair = "";
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String title = StringEscapeUtils.unescapeHtml3(item.getTitle());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // In low CPU mode the same text is appended, but every styling span guarded by this flag
        // is skipped. The sticky/history title color, the clickable links, the underlines and the
        // author colors are still applied.
        boolean trimFormattingBool = sharedPreferences.getBoolean("today_widget_settings_content_low_cpu_mode", false);
        // Ends up as the offset just past the title, and the flair and domain span positions are
        // computed from it.
        int colorAt = 0;
        builder.append(title);

        // A stickied post takes the sticky color. Otherwise a post found in history takes the
        // visited color. Either span covers exactly the title characters.
        if(item.isStickied()) {
            builder.setSpan(new ForegroundColorSpan(BaseActivity.getThemedColor(Defaults.getThemeColor(activity, R.attr.themeTextColorThird),THEME.REDDIT_TITLE_STICKY)), colorAt, colorAt + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if(Defaults.getExistingInstance().isInHistory(item.getFullName())) {
            builder.setSpan(new ForegroundColorSpan(BaseActivity.getThemedColor(Color.parseColor("#551A8B"),THEME.REDDIT_TITLE_HISTORY)), colorAt, colorAt + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        colorAt += title.length();
        boolean hasFlair = false;
        // With flair the text reads title, two spaces, flair, two spaces, "(". Without flair it
        // reads title, one space, "(". The span offsets below depend on these exact space counts.
        if(flair.length() > 0) {
            hasFlair = true;
            builder.append("  ");
            builder.append(flair);
            builder.append("  (");
        } else {
            builder.append(" (");
        }

        builder.append(item.getDomain());
        builder.append(")");

        if(!trimFormattingBool) {
            if(hasFlair) {
                // Example: title "Hi" (colorAt 2), flair "OC" and domain "i.redd.it" give "Hi  OC
                // (i.redd.it)". The flair box spans 3 to 7, which is " OC " with one padding space
                // on each side. The grey domain span runs from 7 to 19, which is " (i.redd.it)".
                builder.setSpan(new ColoredBoxSpan(activity, R.color.link_flair_background_color, R.color.link_flair_border_color, R.color.link_flair_text_color), colorAt + 1, colorAt + 3 + flair.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.7f), colorAt + 1, colorAt + 3 + flair.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(BaseActivity.getThemedColor(activity.getResources().getColor(R.color.grey_font), THEME.REDDIT_POST_LINK)), colorAt + 3 + flair.length(), colorAt + 6 + flair.length() + item.getDomain().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Without flair, "Hi (i.redd.it)" gets its grey span from 3 to 14, exactly
                // "(i.redd.it)".
                builder.setSpan(new ForegroundColorSpan(BaseActivity.getThemedColor(activity.getResources().getColor(R.color.grey_font), THEME.REDDIT_POST_LINK)), colorAt + 1, colorAt + 3 + item.getDomain().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if(item.isNsfw()) {
            // Starting one past the current end skips the first of the two leading spaces. The box
            // therefore covers the six characters " NSFW ", leaving one plain space before it.
            int nsfwTagBegin = builder.length() + 1;
            builder.append("  NSFW ");
            int nsfwTagEnd = builder.length();

            if(!trimFormattingBool) {
                builder.setSpan(new ColoredBoxSpan(activity, R.color.link_nsfw_background_color, R.color.link_nsfw_border_color, R.color.link_nsfw_text_color), nsfwTagBegin, nsfwTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if(item.getTimesGilded() > 0) {
            // Of the three appended characters, the span covers only "gd" (begin to begin + 2),
            // and the ImageSpan draws the gold icon in place of those letters.
            int goldGilterBegin = builder.length() + 1;
            builder.append(" gd");
            int goldGiltedEnd = goldGilterBegin + 2;

            if(!trimFormattingBool) {
                builder.setSpan(new ImageSpan(activity, R.drawable.redditgold), goldGilterBegin, goldGiltedEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Only for two or more gildings is a count added, shown as "x" followed by the number
            // in grey; for example three gildings give the icon then "x3".
            if(item.getTimesGilded() > 1) {
                int goldTextBegin = builder.length();
                builder.append("x").append(String.valueOf(item.getTimesGilded()));
                int goldTextEnd = builder.length();

                if(!trimFormattingBool) {
                    builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.grey_font)), goldTextBegin, goldTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        titleView.setText(builder);

        // Author flair gets the same JSON "null" to empty conversion as link flair.
        String authorFlair = item.getDataNode().get("author_flair_text").asText();

        if(authorFlair.compareTo("null") == 0) {
            authorFlair = "";
        }

        SpannableStringBuilder detailBuilder = new SpannableStringBuilder();
        // Keeps the permalink up to "/comments"; for example "/r/pics/comments/abc/t/" gives
        // "/r/pics". The permalink is expected to contain "/comments".
        final String subreddit = item.getPermalink().substring(0,item.getPermalink().indexOf("/comments"));
        String time = Defaults.getExistingInstance().timeAgo(item.getCreatedUtc());

        int timeStart = detailBuilder.length();
        detailBuilder.append(time);
        int timeEnd = detailBuilder.length();
        int authorStart;
        int authorEnd;
        // Offsets are recorded while appending so spans can be set after the whole line is built.
        // A -1 marks a part that was not appended.
        int flairStart=-1;
        int flairEnd=-1;
        int tagStart=-1;
        int tagEnd=-1;
        int subTagStart=-1;
        int subTagEnd=-1;
        int subredditStart;
        int subredditEnd;

        // Tapping the detail line sends the same row click as tapping the row itself.
        if(rowActionListener != null) {
            detailView.setClickable(true);
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rowActionListener.onRowClick(SubmissionViewHolder.this, item);
                }
            });
        }

        detailBuilder.append(" ").append(item.getAuthor()).append(" ");
        // Skips the single space appended after the time. For example, time "5h" (timeEnd 2) and
        // author "bob" give authorStart 3 and authorEnd 6.
        authorStart = timeEnd + 1;
        authorEnd = authorStart + item.getAuthor().length();

        if(authorFlair.length() > 0) {
            // The flair range excludes the trailing space, so its box does not extend over the
            // gap.
            flairStart = detailBuilder.length();
            detailBuilder.append(authorFlair);
            flairEnd = detailBuilder.length();
            detailBuilder.append(" ");
        }

        CommonData authorTag = null;

        // Author tag: a title box, followed by a vote count box when the count is not zero
        if(Defaults.getExistingInstance().isTagged(item.getAuthor())) {
            // The tag title is padded with one space on each side inside its range, followed by a
            // plain separator space.
            authorTag = Defaults.getExistingInstance().getTag(item.getAuthor());
            tagStart = detailBuilder.length();
            detailBuilder.append(" ").append(authorTag.title).append(" ");
            tagEnd = detailBuilder.length();
            detailBuilder.append(" ");
            try {
                // Content that does not parse as an int throws and is ignored, so no count box is
                // added. A zero count also adds no box.
                int subInt = Integer.valueOf(authorTag.content);
                if(subInt > 0 || subInt < 0) {
                    subTagStart = detailBuilder.length();
                    detailBuilder.append(" ").append(authorTag.content).append(" ");
                    subTagEnd = detailBuilder.length();
                    detailBuilder.append(" ");
                }
            } catch(Exception e) {
            }
        }

        // The subreddit always comes last, so its range ends at the end of the detail text.
        subredditStart = detailBuilder.length();
        detailBuilder.append(subreddit);
        subredditEnd = detailBuilder.length();

        // Tapping the author opens the user profile screen, passing the author name under
        // "authorextra".
        detailBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("authorextra", item.getAuthor());
                activity.startActivity(intent);
            }

        }, authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Parses the tag content again to color the count box. A positive count uses the upvote
        // color and a negative one uses the downvote color, with black text.
        if(!trimFormattingBool && authorTag != null) {
            authorTag = Defaults.getExistingInstance().getTag(item.getAuthor());
            try {
                int subInt = Integer.valueOf(authorTag.content);
                if(subInt > 0 || subInt < 0) {
                    int subTagColor = activity.getResources().getColor(R.color.colorUpvote);
                    if(subInt < 0) {
                        subTagColor = activity.getResources().getColor(R.color.colorDownvote);
                    }
                    detailBuilder.setSpan(new ColoredBoxSpan(activity, subTagColor, activity.getResources().getColor(R.color.link_flair_border_color), Color.BLACK, true), subTagStart, subTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailBuilder.setSpan(new RelativeSizeSpan(0.9f), subTagStart, subTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch(Exception e) {
            }
        }

        if(!trimFormattingBool && authorFlair.length() > 0) {
            detailBuilder.setSpan(new ColoredBoxSpan(activity, R.color.link_flair_background_color, R.color.link_flair_border_color, R.color.link_flair_text_color), flairStart, flairEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailBuilder.setSpan(new RelativeSizeSpan(0.9f), flairStart, flairEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The tag box background comes from reserved1. The text is black when summary is "b" and
        // white for any other value.
        if(!trimFormattingBool && tagStart != -1 && tagEnd != -1) {
            int color = Color.WHITE;
            if(authorTag.summary.equals("b")) {
                color = Color.BLACK;
            }

            detailBuilder.setSpan(new ColoredBoxSpan(activity, authorTag.reserved1, activity.getResources().getColor(R.color.link_flair_border_color), color, true), tagStart, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailBuilder.setSpan(new RelativeSizeSpan(0.7f), tagStart, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        detailBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Inside MainActivity the subreddit is opened through the drawer. From any other
                // activity, MainActivity is started with CLEAR_TOP and the subreddit under
                // "toSub".
                if (activity instanceof MainActivity) {
                    DrawerFragment.SelectSubreddit(subreddit, null);
                } else {
                    Intent myIntent = new Intent(activity, MainActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("toSub", subreddit);
                    activity.startActivity(myIntent);
                }
            }
        }, subredditStart, subredditEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        detailBuilder.setSpan(new UnderlineSpan(), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailBuilder.setSpan(new UnderlineSpan(), subredditStart, subredditEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Author color defaults to the primary text color. Admin and moderator distinguished posts
        // override it with their own theme colors.
        int userColor = BaseActivity.getThemedColor(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), THEME.REDDIT_USER);

        DistinguishedStatus status = GenericRedditOps.distinguishedStatus(item);
        if(status == DistinguishedStatus.ADMIN) {
            userColor = BaseActivity.getThemedColor(activity.getResources().getColor(R.color.color_admin),THEME.REDDIT_USER_ADMIN);
        } else if(status == DistinguishedStatus.MODERATOR) {
            userColor = BaseActivity.getThemedColor(activity.getResources().getColor(R.color.color_moderator),THEME.REDDIT_USER_MOD);
        }

        detailBuilder.setSpan(new ForegroundColorSpan(userColor), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailBuilder.setSpan(new ForegroundColorSpan(BaseActivity.getThemedColor(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), THEME.REDDIT_POST_SUB)), subredditStart, subredditEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        detailView.setText(detailBuilder);
        // The ClickableSpans on author and subreddit only receive taps with a link movement method
        // installed.
        detailView.setMovementMethod(LinkMovementMethod.getInstance());

        // Score
        if(item.getScore() >= 10000) {
            scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize - Defaults.getExistingInstance().dpToPx(3.0f));
        } else {
            scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        }

        scoreView.setText(item.getScore().toString());

        // Comment count
        if(item.getCommentCount() > 1) {
            commentsButton.setText(activity.getResources().getString(R.string.comments, item.getCommentCount()));
        } else {
            commentsButton.setText(activity.getResources().getString(R.string.comment, item.getCommentCount()));
        }

        // Both arrow icons and the score color are set in every branch, because a reused row would
        // otherwise keep the previous item's vote state.
        if( item.getVote() == VoteDirection.UPVOTE) {
            upvoteButton.setImageResource(R.drawable.ic_upvote_enabled);
            downvoteButton.setImageResource(R.drawable.ic_downvote_disabled);
            scoreView.setTextColor(activity.getResources().getColor(R.color.colorUpvote));
        } else if( item.getVote() == VoteDirection.DOWNVOTE) {
            downvoteButton.setImageResource(R.drawable.ic_downvote_enabled);
            upvoteButton.setImageResource(R.drawable.ic_upvote_disabled);
            scoreView.setTextColor(activity.getResources().getColor(R.color.colorDownvote));
        } else {
            upvoteButton.setImageResource(R.drawable.ic_upvote_disabled);
            downvoteButton.setImageResource(R.drawable.ic_downvote_disabled);
            scoreView.setTextColor(activity.getResources().getColor(R.color.colorVoteless));
        }

        // The listener completes the binding before the row click handler is attached.
        if(rowActionListener != null) {
            rowActionListener.bindRow(this, item);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rowActionListener.onRowClick(SubmissionViewHolder.this,item);
                }
            });
        }

        // The shared action binder gets an adapter only when the listener is itself a RecyclerView
        // adapter, and null otherwise.
        RecyclerView.Adapter adapter = null;
        if(rowActionListener instanceof RecyclerView.Adapter) {
            adapter = (RecyclerView.Adapter)rowActionListener;
        }

        // The position is put on the more button's tag before the button is passed to the shared
        // action binder.
        moreButton.setTag(position);
        MainFeedAdapter.bindSubmissionActions(activity,adapter,thumbnailView,item,mediaProvider,commentsButton,shareButton,moreButton,saveButton,hideButton,upvoteButton,downvoteButton,scoreView);
    }
}
