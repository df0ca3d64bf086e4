/*
 * Binds one RecyclerView row that shows a single Reddit comment, in one of four modes: a full
 * thread row (bindComment), a comment shown with its parent post's title, author and subreddit
 * (bindLink), a reduced version of that (bindMinimal), and a feed entry with its own vote and
 * comments buttons (bindFeedItem). Each of the other three modes first calls bindLink, which calls
 * bindComment with no CommentNode, so only the shared text, score, vote and gild state is filled
 * before that mode adds its own controls. In thread mode the holder reads and changes the caller's
 * flat items list: it finds siblings for prev/next, inserts a new reply and removes deleted
 * comments, then tells the RecyclerView adapter. Network calls run through
 * Defaults.runInBackground, and list and view changes are posted back with
 * Defaults.runOnMainThread. showOptionsDialog builds a per-comment action menu whose entries
 * depend on bind mode, login state, authorship and moderator state.
 */
package org.cylerix.dk.redfeed.adapter.comment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.rjeschke.txtmark.Processor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dean.jraw.Endpoints;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.CommentSort;
import net.dean.jraw.models.MoreChildren;
import net.dean.jraw.models.VoteDirection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cylerix.dk.redfeed.AddPostFragment;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.ClickableLinkMovement;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;

/**
 * One holder is reused for many rows, so every bind method resets the visibility, text and
 * listeners it depends on rather than assuming the views still hold their inflated defaults.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    /**
     * Set directly by bindLink and bindFeedItem; bindComment only fills its local parameter from
     * commentNode and does not write this field.
     */
    public Comment comment;
    /**
     * Set on every bindComment call, including to null when the row is bound through bindLink, so
     * code outside thread mode cannot rely on it.
     */
    public CommentNode commentNode;

    /**
     * Container for the vertical depth lines drawn left of the comment; it is emptied and refilled
     * on each thread-mode bind.
     */
    public LinearLayout linesLayout;
    public static final int DEPTH_INDENT_DP = 4;
    /**
     * Pixel margin on each side of a depth line, converted once per holder from DEPTH_INDENT_DP
     * through the shared Defaults instance, so that instance must already exist when a holder is
     * constructed.
     */
    public final int leftMargin = (int) Defaults.getExistingInstance().dpToPx(DEPTH_INDENT_DP);
    public static final int LINE_MARGIN_DP = 4;
    /**
     * Right-hand pixel margin after each depth line, and also the right margin of the whole lines
     * container for top-level comments.
     */
    public final int rightMargin = (int) Defaults.getExistingInstance().dpToPx(LINE_MARGIN_DP);
    public LinearLayout topLayout;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public ImageButton hideButton;
    public ImageButton doneButton;
    public TextView authorView;
    public TextView pointsView;
    public TextView timeView;
    public TextView detailView;
    public LinearLayout bottomLayout;
    public ImageButton upArrow;
    public ImageButton downArrow;
    public ImageButton moreButton;
    public ImageButton shareButton;
    public ImageButton replyButton;
    public LinearLayout replyLayout;
    public ImageButton boldButton;
    public ImageButton italicButton;
    public ImageButton linkButton;
    public ImageButton listButton;
    public ImageButton quoteButton;
    public ImageButton codeButton;
    public ImageButton strikethroughButton;
    public ImageButton superscriptButton;
    public Button previewButton;
    public Button reddiquetteButton;
    public Button formattingHelpButton;
    public EditText replyEditText;
    public View progressView;
    public Button replySubmitButton;
    public Button cancelButton;

    /**
     * Hidden by the layout unless bindFeedItem makes it visible; it holds the feed-only comments
     * and vote buttons.
     */
    public LinearLayout feedLayout;
    public Button commentsButton;
    public ImageButton upvoteButton;
    public ImageButton moreOptionsButton;
    public ImageButton downvoteButton;

    /**
     * Made visible only by bindLink, which fills linkView with the parent post's title, author and
     * subreddit.
     */
    public LinearLayout profileLayout;
    public TextView linkView;

    public LinearLayout gildLayout;
    public TextView gildCountView;

    /**
     * Looks up every child view once so binding only sets values and listeners. The formatting-bar
     * and reply-text ids come from the add-post layout, which the row layout evidently includes,
     * so AddPostFragment.SetPostButtons can wire them later.
     */
    public CommentViewHolder(View view) {
        super(view);
        rootView = view;
        linesLayout = view.findViewById(R.id.activity_content_detail_comment_ll_lines);
        topLayout = view.findViewById(R.id.activity_content_detail_comment_ll_top);
        prevButton = view.findViewById(R.id.activity_content_detail_comment_ib_prev);
        nextButton = view.findViewById(R.id.activity_content_detail_comment_ib_next);
        hideButton = view.findViewById(R.id.activity_content_detail_comment_ib_hide);
        doneButton = view.findViewById(R.id.activity_content_detail_comment_ib_done);
        authorView = view.findViewById(R.id.activity_content_detail_comment_author);
        pointsView = view.findViewById(R.id.activity_content_detail_comment_points);
        timeView = view.findViewById(R.id.activity_content_detail_comment_time);
        detailView = view.findViewById(R.id.activity_content_detail_comment_detail);
        bottomLayout = view.findViewById(R.id.activity_content_detail_comment_ll_bottom);
        upArrow = view.findViewById(R.id.activity_content_detail_comment_ib_up_arrow);
        downArrow = view.findViewById(R.id.activity_content_detail_comment_ib_down_arrow);
        moreButton = view.findViewById(R.id.activity_content_detail_comment_ib_more);
        shareButton = view.findViewById(R.id.activity_content_detail_comment_ib_share);
        replyButton = view.findViewById(R.id.activity_content_detail_comment_ib_reply);
        replyLayout = view.findViewById(R.id.activity_content_detail_comment_ll_reply);
        boldButton = view.findViewById(R.id.fragment_add_post_but_bold);
        italicButton = view.findViewById(R.id.fragment_add_post_but_italic);
        linkButton = view.findViewById(R.id.fragment_add_post_but_link);
        listButton = view.findViewById(R.id.fragment_add_post_but_list);
        quoteButton = view.findViewById(R.id.fragment_add_post_but_quote);
        codeButton = view.findViewById(R.id.fragment_add_post_but_code);
        strikethroughButton = view.findViewById(R.id.fragment_add_post_but_strikethrough);
        superscriptButton = view.findViewById(R.id.fragment_add_post_but_superscript);
        previewButton = view.findViewById(R.id.fragment_add_post_but_preview);
        reddiquetteButton = view.findViewById(R.id.fragment_add_post_but_reddiquette);
        formattingHelpButton = view.findViewById(R.id.fragment_add_post_but_formatting_help);
        replyEditText = view.findViewById(R.id.fragment_add_post_et_link_text);
        progressView = view.findViewById(R.id.indeterminate_progress_progress);
        replySubmitButton = view.findViewById(R.id.activity_content_detail_comment_but_reply);
        cancelButton = view.findViewById(R.id.activity_content_detail_comment_but_cancel);

        feedLayout = view.findViewById(R.id.activity_content_detail_comment_ll_feed);
        commentsButton = view.findViewById(R.id.activity_content_detail_comment_but_comments);
        upvoteButton = view.findViewById(R.id.activity_content_detail_comment_but_upvote);
        moreOptionsButton = view.findViewById(R.id.activity_content_detail_comment_but_more);
        downvoteButton = view.findViewById(R.id.activity_content_detail_comment_but_downvote);

        profileLayout = view.findViewById(R.id.activity_content_detail_comment_ll_profile);
        linkView = view.findViewById(R.id.activity_content_detail_comment_link);

        gildLayout = view.findViewById(R.id.activity_content_detail_comment_ll_gild);
        gildCountView = view.findViewById(R.id.activity_content_detail_comment_gild_count);
    }

    /**
     * Full thread-row bind. Navigation buttons are wired only when both recyclerView and items are
     * given; actions, the reply box and depth lines only when commentNode is given; text, score
     * and vote state whenever a comment can be found; and the row listener only with both
     * rowListener and commentNode. position is the row's index in items at bind time, while later
     * actions read getAdapterPosition() at click time.
     */
    public void bindComment(
            final Activity activity,
            @Nullable final RecyclerView recyclerView,
            @Nullable final RowActionListener rowListener,
            @Nullable final CommentNode commentNode,
            @Nullable Comment comment,
            final String subRedditAndSubmissionPath,
            @Nullable final List<Iterable<CommentNode>> items,
            final int position,
            @Nullable final String highlightQuery
    ) {
        this.commentNode = commentNode;

        // prev/next scan the flat items list in which CommentNode entries are mixed with other
        // Iterable<CommentNode> entries; only real CommentNode entries can be a target.
        if (recyclerView != null && items != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scans forward from the row after this one for the first CommentNode of equal
                    // depth. The scan does not stop at a shallower node, so for a depth-2 reply it
                    // can land on a depth-2 comment under a later top-level parent; with no match
                    // nothing scrolls.
                    int foundindex = -1;
                    for (int i = position + 1; i < items.size(); i++) {
                        Iterable<CommentNode> candidate = items.get(i);
                        if (candidate instanceof CommentNode) {
                            if (commentNode.getDepth() == ((CommentNode) candidate).getDepth()) {
                                foundindex = i;
                                break;
                            }
                        }
                    }
                    if (foundindex != -1) {
                        recyclerView.smoothScrollToPosition(foundindex);
                    }
                }
            });

            // Mirror of the next button: walks back from position - 1 to index 0 for the nearest
            // CommentNode of equal depth, again crossing shallower nodes.
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int foundindex = -1;
                    for (int i = position - 1; i >= 0; i--) {
                        Iterable<CommentNode> candidate = items.get(i);
                        if (candidate instanceof CommentNode) {
                            if (commentNode.getDepth() == ((CommentNode) candidate).getDepth()) {
                                foundindex = i;
                                break;
                            }
                        }
                    }
                    if (foundindex != -1) {
                        recyclerView.smoothScrollToPosition(foundindex);
                    }
                }
            });
        }

        if (commentNode != null) {
            // Collapses the header and the action bar of this row; the row stays in the list and
            // nothing else is changed.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                }
            });

            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // GenericRedditOps.hide receives the hide button itself so it can update
                        // that view; the comment comes from the node at click time.
                        GenericRedditOps.hide(activity, hideButton, null, commentNode.getComment());
                }
            });

            upArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // The true flag is passed in thread mode; bindFeedItem passes false with
                        // its own feed buttons. Both arrows and the points view are passed so the
                        // helper can restyle all three.
                        GenericRedditOps.upvote(activity, upArrow, downArrow, pointsView, commentNode.getComment(), true);
                }
            });

            downArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        GenericRedditOps.downvote(activity, upArrow, downArrow, pointsView, commentNode.getComment(), true);
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() is read when the button is pressed, so the dialog gets
                    // the row's current index even if rows were inserted above it after this bind.
                    showOptionsDialog(recyclerView, rowListener, activity, items, commentNode.getComment(), subRedditAndSubmissionPath, getAdapterPosition(), false);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, commentNode.getComment().getSubmissionTitle());
                    String fullName = commentNode.getComment().getDataNode().get("name").asText();
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.reddit.com" + subRedditAndSubmissionPath+ fullName.substring(3));
                    activity.startActivity(Intent.createChooser(sendIntent, ""));
                }
            });

            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replying needs a logged-in Reddit account; without one a snackbar is shown
                    // and the reply box stays hidden.
                    if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                        Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                    } else {
                        replyLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Attaches the markdown formatting buttons, preview and help buttons to replyEditText
            // for this row.
            AddPostFragment.SetPostButtons(activity, boldButton, italicButton, linkButton, listButton, quoteButton, codeButton, strikethroughButton, superscriptButton, replyEditText, previewButton, reddiquetteButton, formattingHelpButton);
            // Reset on every bind because a recycled holder may still show an open reply box, a
            // disabled submit button or a running spinner from the row it last displayed.
            replyLayout.setVisibility(View.GONE);
            replySubmitButton.setEnabled(true);
            progressView.setVisibility(View.GONE);

            replySubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The submit button is disabled and the spinner shown before the request
                    // starts, so a second tap cannot send the reply twice while it is in flight.
                    replySubmitButton.setEnabled(false);
                    progressView.setVisibility(View.VISIBLE);
                    // Captured on the main thread before switching threads; the background code
                    // uses this index both to look up the parent node and to place the new reply.
                    final int adapterPosition = getAdapterPosition();

                    Defaults.runInBackground (new Runnable () {
                        @Override
                        public void run() {
                            RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                            // Posts the reply text to the comment endpoint with thing_id set to
                            // this comment's full name, making the new comment a direct reply; the
                            // success branch runs only when the response has no errors.
                            if (!reddit.execute(reddit.request().endpoint(Endpoints.COMMENT).post(JrawUtils.mapOf(
                            "api_type", "json",
                                    "text", replyEditText.getText().toString(),
                                    "thing_id", commentNode.getComment().getFullName())).build()).hasErrors()) {
                                // Re-reads the parent from items at the captured index instead of
                                // using commentNode, and casts it, so that entry must be a
                                // CommentNode.
                                CommentNode parentNode = (CommentNode) items.get(adapterPosition);
                                // The server's reply is not parsed; a local Comment is built from
                                // an empty comment JSON template so the new reply can be shown at
                                // once.
                                String commentjson = Defaults.getExistingInstance().emptyCommentJson;
                                List<Comment> repliesList = new ArrayList<>();
                                ObjectNode objectNode = (ObjectNode) JrawUtils.fromString(commentjson);
                                objectNode.put("author", reddit.getAuthenticatedUser());
                                objectNode.put("body", replyEditText.getText().toString());
                                // Reddit timestamps are Unix seconds, so milliseconds are divided
                                // by 1000, e.g. 1700000000123 ms becomes 1700000000.
                                objectNode.put("created", ((new Date()).getTime()) / 1000);
                                objectNode.put("created_utc", ((new Date()).getTime()) / 1000);
                                objectNode.put("parent_id", parentNode.getComment().getFullName());
                                objectNode.put("subreddit_id", parentNode.getComment().getSubmissionId());
                                objectNode.put("subreddit", parentNode.getComment().getSubredditName());
                                objectNode.put("link_id", parentNode.getComment().getSubmissionId());
                                objectNode.put("link_author", parentNode.getComment().getSubmissionAuthor());
                                objectNode.put("link_title", parentNode.getComment().getSubmissionTitle());
                                // likes=true with score 1 makes the local copy show as upvoted by
                                // its author with one point; gilded 0 keeps the gild row hidden
                                // for it.
                                objectNode.put("likes", true);
                                objectNode.put("score", 1);
                                objectNode.put("gilded", 0);

                                final Comment replyComment = new Comment(objectNode);
                                // A MoreChildren built from null stands for "no further replies to
                                // load", and repliesList is empty, so the new node starts as a
                                // leaf.
                                final MoreChildren emptyChildren = new MoreChildren(null);
                                // The list change and the adapter notification are posted to the
                                // main thread, since the adapter reads items during layout there.
                                Defaults.runOnMainThread(new Runnable() {
                                    public void run() {
                                        final int indexInserted;
                                        // The reply goes directly below its parent at depth + 1,
                                        // ahead of any earlier replies. If the list is too short
                                        // for that index the node is appended and the last index
                                        // is used, e.g. parent at 5 in a list of 5 gives index 5.
                                        if (items.size() > adapterPosition) {
                                            items.add(adapterPosition + 1, new CommentNode(parentNode.getComment().getFullName(), parentNode, replyComment, parentNode.getDepth() + 1, repliesList, emptyChildren, CommentSort.CONFIDENCE));
                                            indexInserted = adapterPosition + 1;
                                        } else {
                                            items.add(new CommentNode(parentNode.getComment().getFullName(), parentNode, replyComment, parentNode.getDepth() + 1, repliesList, emptyChildren, CommentSort.CONFIDENCE));
                                            indexInserted = items.size() - 1;
                                        }
                                        // notifyItemInserted with the exact index lets the
                                        // RecyclerView animate just the new row instead of
                                        // rebinding the whole list.
                                        recyclerView.getAdapter().notifyItemInserted(indexInserted);
                                        replyEditText.setText("");
                                        replyLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                            else {
                                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                            }

                            // Hidden in its own main-thread task so the spinner stops on both the
                            // success and the error path.
                            Defaults.runOnMainThread (new Runnable () {
                                public void run() {
                                    progressView.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replyEditText.setText("");
                    replyLayout.setVisibility(View.GONE);
                }
            });

            // Each preference read happens on every bind, so a changed setting applies to rows as
            // they are rebound.
            boolean coloredLines = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_colored_comment_lines", true);
            linesLayout.removeAllViews();
            // Depth 1 draws no lines; depth d draws d - 1 one-pixel lines. For depth 3, lines get
            // accent colors 0 and 1 (i - 2), or all use the disabled text color when colored lines
            // are off.
            for (int i = 2; i <= commentNode.getDepth(); i++) {
                View view = new View(activity);
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams((int) Defaults.getExistingInstance().dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT);
                lineLayoutParams.setMargins(leftMargin, 0, rightMargin, 0);
                if (coloredLines) {
                    view.setBackgroundColor(Defaults.getExistingInstance().getAccentColor(i - 2));
                }
                else {
                    view.setBackgroundColor(Defaults.getThemeColor(activity, R.attr.themeTextColorDisabled));
                }
                view.setLayoutParams(lineLayoutParams);
                linesLayout.addView(view);
            }
            // A top-level comment has no line views, so the container itself gets the right margin
            // to keep its text offset; deeper rows reset it to zero because each line already
            // carries its own left and right margins.
            if (commentNode.getDepth() == 1) {
                LinearLayout.LayoutParams linesLayoutParams = (LinearLayout.LayoutParams) linesLayout.getLayoutParams();
                linesLayoutParams.setMargins(0, 0, rightMargin, 0);
                linesLayout.setLayoutParams(linesLayoutParams);
            }
            else {
                LinearLayout.LayoutParams linesLayoutParams = (LinearLayout.LayoutParams) linesLayout.getLayoutParams();
                linesLayoutParams.setMargins(0, 0, 0, 0);
                linesLayout.setLayoutParams(linesLayoutParams);
            }

        }

        // bindLink passes the comment directly with no node; in thread mode the comment is taken
        // from the node.
        if (comment == null && commentNode != null) {
            comment = commentNode.getComment();
        }

        if (comment != null) {
            // In low-CPU mode all markdown, link and highlight processing is skipped and the raw
            // body is shown as plain text.
            boolean lowCpuMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_low_cpu_mode", false);
            authorView.setText(comment.getAuthor());
            // The score is shown in parentheses, e.g. "(42)".
            pointsView.setText("(" + comment.getScore().toString() + ")");
            timeView.setText(Defaults.getExistingInstance().timeAgo(comment.getCreatedUtc()));
            String bodyHTMLString = comment.getBody();
            // The body arrives with ">" escaped as "&gt;". Turning it back gives the markdown
            // processor its quote markers.
            bodyHTMLString = bodyHTMLString.replace("&gt;", ">");

            if (!lowCpuMode) {
                // sub reddit names
                int lastindex = 0;
                int rindex;
                // Turns bare subreddit references into markdown links before rendering. Only a
                // "/r/" at the start of the body or right after a space is rewritten; any other
                // match is skipped by moving lastindex three characters past it.
                while ((rindex = bodyHTMLString.indexOf("/r/", lastindex)) != -1) {
                    if (rindex == 0 || bodyHTMLString.charAt(rindex - 1) == ' ') {
                        StringBuilder sbLink = new StringBuilder();
                        int i;
                        // Collects characters until the next space or the end of the body; only a
                        // space ends the name, so trailing punctuation or a line break before the
                        // next space becomes part of the link.
                        for (i = rindex; i < bodyHTMLString.length(); i++) {
                            if (bodyHTMLString.charAt(i) == ' ') {
                                break;
                            } else {
                                sbLink.append(bodyHTMLString.charAt(i));
                            }
                        }
                        if (rindex == i) {
                            i = bodyHTMLString.length();
                        }
                        // Example: "see /r/foo now" gives textBefore "see ", sbLink "/r/foo" and
                        // textAfter " now".
                        String textBefore = bodyHTMLString.substring(0, rindex);
                        String textAfter;
                        if (i != bodyHTMLString.length()) {
                            textAfter = bodyHTMLString.substring(i, bodyHTMLString.length());
                        } else {
                            textAfter = "";
                        }
                        String linkedPart = textBefore + "[" + sbLink.toString() + "]" + "(" + "https://www.reddit.com" + sbLink.toString() + ")";
                        lastindex = linkedPart.length();
                        bodyHTMLString = linkedPart + textAfter;
                    } else {
                        lastindex = rindex + 3;
                    }
                }

                // The rewritten markdown is turned into HTML with the shared txtmark
                // configuration, then into a Spannable by the shared HTML spanner.
                String html = Processor.process(bodyHTMLString, Defaults.markdownConfig);
                Spannable spans = Defaults.htmlSpanner.fromHtml(html);

                // highlight search query
                if (highlightQuery != null) {
                    // Each match maps its start offset to its end offset. Offsets come from the
                    // raw body, not the rendered text, and the search is case-sensitive and
                    // non-overlapping: "aa" in "aaaa" yields 0→2 and 2→4.
                    Map<Integer, Integer> startStopPositions = new HashMap<>();
                    Spannable spannableString = new SpannableString(spans);
                    String body = comment.getBody();
                    int pos = 0;
                    int querylen = highlightQuery.length();
                    while ((pos = body.indexOf(highlightQuery, pos)) != -1) {
                        startStopPositions.put(pos, pos + querylen);
                        pos += querylen;
                    }
                    // A match is highlighted only if it has positive length and its end is below
                    // the rendered text's length, so offsets past the shorter rendered text are
                    // dropped instead of causing a span error.
                    for (Map.Entry entry : startStopPositions.entrySet()) {
                        if ((Integer) entry.getKey() < (Integer) entry.getValue() && (Integer) entry.getValue() < spannableString.length()) {
                            spannableString.setSpan(new BackgroundColorSpan(activity.getResources().getColor(android.R.color.holo_orange_light)), (Integer) entry.getKey(), (Integer) entry.getValue(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // keep the markdown links, which Linkify would drop
                    URLSpan[] links = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                    // Each saved link uses three ints: start, end and flags, so link i sits at
                    // indices 3i, 3i+1 and 3i+2; after Linkify runs, the original span objects are
                    // put back at those ranges.
                    int[] spandata = new int[links.length * 3];
                    for (int i = 0; i < links.length; i++) {
                        int idx = i * 3;
                        spandata[idx] = spannableString.getSpanStart(links[i]);
                        spandata[idx + 1] = spannableString.getSpanEnd(links[i]);
                        spandata[idx + 2] = spannableString.getSpanFlags(links[i]);
                    }
                    // Linkify.addLinks with a mask first removes URLSpans already on the text,
                    // then adds spans for plain URLs, emails and phone numbers it finds.
                    Linkify.addLinks(spannableString, Linkify.ALL);
                    for (int i = 0; i < links.length; i++) {
                        int idx = i * 3;
                        spannableString.setSpan(links[i], spandata[idx], spandata[idx + 1], spandata[idx + 2]);
                    }
                    detailView.setText(spannableString);

                } else {
                    // Same link-preserving Linkify step as the highlight branch, run on a copy of
                    // the rendered spans without any highlighting.
                    SpannableString spannableString = new SpannableString(spans);
                    URLSpan[] links = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                    int[] spandata = new int[links.length * 3];
                    for (int i = 0; i < links.length; i++) {
                        int idx = i * 3;
                        spandata[idx] = spannableString.getSpanStart(links[i]);
                        spandata[idx + 1] = spannableString.getSpanEnd(links[i]);
                        spandata[idx + 2] = spannableString.getSpanFlags(links[i]);
                    }
                    Linkify.addLinks(spannableString, Linkify.ALL);
                    for (int i = 0; i < links.length; i++) {
                        int idx = i * 3;
                        spannableString.setSpan(links[i], spandata[idx], spandata[idx + 1], spandata[idx + 2]);
                    }
                    detailView.setText(spannableString);
                }

                // Makes the ClickableSpan and URLSpan ranges in the body respond to taps.
                detailView.setMovementMethod(ClickableLinkMovement.getInstance());
            } else {
                detailView.setText(comment.getBody());
            }

            // The three vote states are checked in turn; an upvote or downvote changes only its
            // own arrow icon and the points color, and no vote resets both arrows and the color.
            if (comment.getVote() == VoteDirection.UPVOTE) {
                upArrow.setImageResource(R.drawable.ic_upvote_enabled_big);
                pointsView.setTextColor(activity.getResources().getColor(R.color.colorUpvote));
            }

            if (comment.getVote() == VoteDirection.DOWNVOTE) {
                downArrow.setImageResource(R.drawable.ic_downvote_enabled_big);
                pointsView.setTextColor(activity.getResources().getColor(R.color.colorDownvote));
            }

            if (comment.getVote() == VoteDirection.NO_VOTE) {
                upArrow.setImageResource(R.drawable.ic_upvote_disabled_big);
                downArrow.setImageResource(R.drawable.ic_downvote_disabled_big);
                pointsView.setTextColor(activity.getResources().getColor(R.color.colorVoteless));
            }

            // One gild shows the gild icon without a count; two or more also show a count such as
            // "x3"; zero hides the whole gild row and clears the count text.
            if (comment.getTimesGilded() > 0) {
                gildLayout.setVisibility(View.VISIBLE);
                if (comment.getTimesGilded() > 1) {
                    gildCountView.setText("x" + comment.getTimesGilded());
                } else {
                    gildCountView.setVisibility(View.GONE);
                }
            } else {
                gildLayout.setVisibility(View.GONE);
                gildCountView.setText("");
            }
        }

        // Thread rows report themselves to the listener with their node; bindMinimal calls the
        // overload that takes a Comment.
        if (rowListener != null && commentNode != null) {
            rowListener.bindRow(this, commentNode);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rowListener.onRowClick(CommentViewHolder.this, commentNode);
                }
            });
        }
    }

    /**
     * Binds a comment that appears away from its thread, such as in a profile list, adding a line
     * with the parent post's title, author and subreddit. It passes no node, items or path to
     * bindComment, so no thread-only listeners or depth lines are set here.
     */
    public void bindLink(
            final Activity activity,
            final RecyclerView recyclerView,
            final RowActionListener rowListener,
            final Comment comment
    ) {
        this.comment = comment;

        bindComment(activity, recyclerView, rowListener, null, comment, null, null, 0, null);
        profileLayout.setVisibility(View.VISIBLE);

        // The line is "title author /r/sub". With title "Hi", author "bob" and subreddit "x",
        // indexTitle is 2, indexAuthor 2 + 1 + 3 = 6 and indexSubreddit 6 + 1 + 4 = 11, so the
        // spans cover [0,2), [3,6) and [7,11), skipping the two single spaces.
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        final String title = comment.getDataNode().get("link_title").asText();
        final String author = comment.getDataNode().get("link_author").asText();
        final String subReddit = "/r/" + comment.getDataNode().get("subreddit").asText();
        int indexTitle = title.length();
        int indexAuthor = indexTitle + 1 + author.length();
        int indexSubreddit = indexAuthor + 1 + subReddit.length();

        spanTxt.append(title);
        spanTxt.append(" ");
        spanTxt.append(author);
        spanTxt.append(" ");
        spanTxt.append(subReddit);

        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // link_id is the post's full name; dropping its three-character prefix gives the
                // id used in the "/r/<sub>/comments/<id>/" detail path.
                String linkId = comment.getDataNode().get("link_id").asText();
                String openLink = "/r/" + comment.getSubredditName() + "/comments/" + linkId.substring(3) + "/";
                GenericRedditOps.openDetail(activity, openLink, "", linkId, null, null);
            }
        }, 0, indexTitle, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent profileIntent;
                profileIntent = new Intent(activity, UserProfileActivity.class);
                // UserProfileActivity reads the author's name from the "authorextra" extra.
                profileIntent.putExtra("authorextra", author);
                activity.startActivity(profileIntent);
            }
        }, indexTitle+1, indexAuthor, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent backToMainActivity = new Intent(activity, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity in the task instead of stacking a
                // new one, passing the "/r/"-prefixed subreddit in "toSub".
                backToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                backToMainActivity.putExtra("toSub", subReddit);
                activity.startActivity(backToMainActivity);
            }
        }, indexAuthor+1, indexSubreddit, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only author and subreddit are underlined; the title is made clickable without an
        // underline. All three ranges get the primary theme text color.
        spanTxt.setSpan(new UnderlineSpan(), indexTitle+1, indexAuthor, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new UnderlineSpan(), indexAuthor+1, indexSubreddit, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ForegroundColorSpan(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary)), 0, indexTitle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ForegroundColorSpan(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary)), indexTitle+1, indexAuthor, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ForegroundColorSpan(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary)), indexAuthor+1, indexSubreddit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView.setText(spanTxt);
        linkView.setMovementMethod(ClickableLinkMovement.getInstance());
    }

    /**
     * Binds a comment with its post line but with navigation, voting, share and reply buttons
     * hidden, and a menu limited to the post-level option.
     */
    public void bindMinimal(
            final Activity activity,
            final RecyclerView recyclerView,
            final RowActionListener rowListener,
            final Comment comment,
            final int position
    ) {
        // bindLink passes no node to bindComment, so the row listener is not bound there and is
        // bound only once, below.
        bindLink(activity, recyclerView, rowListener, comment);

        String linkId = comment.getDataNode().get("link_id").asText();
        final String linkPathOut = "/r/" + comment.getSubredditName() + "/comments/" + linkId.substring(3) + "/";
        // Replaces the more-button listener with one that calls showOptionsDialog with linkBind
        // true and no items, which limits the menu to "full comments" plus any moderator actions.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog(recyclerView, rowListener, activity, null, comment, linkPathOut, position, true);
            }
        });

        // Hidden on every minimal bind; the other bind methods do not make these views visible
        // again, so a holder used here keeps them hidden if later rebound in another mode.
        prevButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        upArrow.setVisibility(View.GONE);
        downArrow.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        replyButton.setVisibility(View.GONE);

        if (rowListener != null) {
            rowListener.bindRow(this, comment);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rowListener.onRowClick(CommentViewHolder.this, comment);
                }
            });
        }
    }

    /**
     * Feed mode: the post line from bindLink plus the feed layout with a comments button, separate
     * vote buttons and a more-options button.
     */
    public void bindFeedItem(
            final Activity activity,
            final RecyclerView recyclerView,
            final RowActionListener rowListener,
            final Comment comment,
            final int position
    ) {
        this.comment = comment;

        bindLink(activity, recyclerView, rowListener, comment);
        feedLayout.setVisibility(View.VISIBLE);

        // Built once per bind and captured by the listeners below; the post path is
        // "/r/<sub>/comments/<id>/" with the three-character prefix of link_id removed.
        final String linkId = comment.getDataNode().get("link_id").asText();
        final String linkPathOut = "/r/" + comment.getSubredditName() + "/comments/" + linkId.substring(3) + "/";

        // The comments string resource is filled with the comment's score.
        commentsButton.setText(activity.getResources().getString(R.string.comments, comment.getScore()));
        commentsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the post's detail screen for this comment's id.
                GenericRedditOps.openDetail(activity, linkPathOut, "", linkId, comment.getId(), null);
            }
        });

        upvoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the feed-layout vote buttons with the false flag, unlike the thread-row
                // arrows, which pass true.
                GenericRedditOps.upvote(activity, upvoteButton, downvoteButton, pointsView, comment, false);
            }
        });
        downvoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GenericRedditOps.downvote(activity, upvoteButton, downvoteButton, pointsView, comment, false);
            }
        });

        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(recyclerView, rowListener, activity, null, comment, linkPathOut, position, false);
            }
        });
    }

    /**
     * Builds and shows the per-comment action menu. items is non-null only in thread mode and
     * enables delete; linkBind trims the menu to the post-level entry; position is the row whose
     * adapter entry is updated after an edit, delete, removal or gild.
     */
    public void showOptionsDialog(
            final RecyclerView recyclerView,
            final RowActionListener rowListener,
            final Activity activity,
            @Nullable final List<Iterable<CommentNode>> items,
            final Comment comment,
            final String linkPathOut,
            final int position,
            boolean linkBind
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Menu entries are kept as (id, label) pairs because the set varies; the click handler
        // switches on the id of the chosen entry, not on its position in the dialog.
        final List<IdNameData> options = new ArrayList<>();
        options.add(new IdNameData(0, activity.getResources().getString(R.string.full_comments)));
        // Example: logged out with linkBind false gives ids 0, 1 and 2; logged in and viewing
        // someone else's thread comment without moderation gives 0, 1, 2, 5 and 6.
        if (!linkBind) {
            options.add(new IdNameData(1, comment.getAuthor()));
            options.add(new IdNameData(2, activity.getResources().getString(R.string.open_in_browser)));
        }
        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            if (!linkBind) {
                String authenticatedUser = Defaults.getExistingInstance().getUserClient().getAuthenticatedUser();
                // Edit is offered only when the comment author equals the logged-in user name;
                // delete also needs the thread-mode items list.
                if (comment.getAuthor().compareTo(authenticatedUser) == 0) {
                    options.add(new IdNameData(3, activity.getResources().getString(R.string.edit)));
                    if (items != null) {
                        options.add(new IdNameData(4, activity.getResources().getString(R.string.delete)));
                    }
                }
                options.add(new IdNameData(5, activity.getResources().getString(R.string.gild)));
                options.add(new IdNameData(6, activity.getResources().getString(R.string.give_gold_to_user, comment.getAuthor())));
            }
            // Moderator actions depend only on the row listener reporting itself enabled, and are
            // added even when linkBind is true.
            if (rowListener != null && rowListener.isEnabled()) {
                // comment.data returns the field as text, so an unset approver is compared against
                // the string "null"; approve is offered only for comments with no approver.
                if (comment.data("approved_by").equals("null")) {
                    options.add(new IdNameData(7, activity.getResources().getString(R.string.mod_approve)));
                }
                options.add(new IdNameData(8, activity.getResources().getString(R.string.mod_remove)));
            }
        }

        // Labels come from each IdNameData's toString(), in the same order as options, so "which"
        // from the dialog indexes options directly.
        CharSequence[] optionLabels = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            optionLabels[i] = options.get(i).toString();
        }
        builder.setItems(optionLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which).id) {
                    case 0: {
                        String linkId = comment.getDataNode().get("link_id").asText();
                        // Opens the post's detail screen for this comment's id, with null where
                        // the comments-button call passes an empty string and true as the last
                        // argument.
                        GenericRedditOps.openDetail(activity, linkPathOut, null, linkId, comment.getId(), true);
                    }
                    break;
                    case 1: {
                        Intent profileIntent;
                        profileIntent = new Intent(activity, UserProfileActivity.class);
                        profileIntent.putExtra("authorextra", comment.getAuthor());
                        activity.startActivity(profileIntent);
                    }
                    break;
                    case 2: {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        String fullName = comment.getDataNode().get("name").asText();
                        // Builds the comment's permalink from the post path plus the comment id
                        // without its three-character prefix and opens it in a browser.
                        browserIntent.setData(Uri.parse("http://www.reddit.com/"+linkPathOut+fullName.substring(3)));
                        activity.startActivity(browserIntent);
                    }
                    break;
                    case 3: {
                        // Login is checked again when the option is picked, not only when the menu
                        // was built.
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            View view = LayoutInflater.from(activity).inflate(R.layout.fragment_add_post_message, null, false);
                            // SetPostButtons wires the formatting bar inside the inflated edit
                            // layout and returns its text field, which starts with the current
                            // body.
                            final EditText editText = AddPostFragment.SetPostButtons(activity, view);
                            editText.setText(comment.getBody());
                            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Defaults.runInBackground (new Runnable () {
                                        @Override
                                        public void run() {
                                            RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                                            // The edited text is HTML-unescaped before sending, so
                                            // entities such as "&gt;" in the loaded body reach the
                                            // server as plain characters.
                                            if (!reddit.execute(reddit.request().endpoint(Endpoints.EDITUSERTEXT).post(JrawUtils.mapOf(
                                                    "api_type", "json",
                                                    "text", StringEscapeUtils.unescapeHtml4(editText.getText().toString()),
                                                    "thing_id", comment.getFullName())).build()).hasErrors()) {
                                                Defaults.runOnMainThread(new Runnable() {
                                                    public void run() {
                                                        // On success the local data node gets the new body
                                                        // and only this row is rebound, so no reload from
                                                        // the server is needed.
                                                        ObjectNode objectNode = (ObjectNode)comment.getDataNode();
                                                        objectNode.put("body", editText.getText().toString());
                                                        recyclerView.getAdapter().notifyItemChanged(position);
                                                    }
                                                });
                                            }
                                            else {
                                                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setView(view);
                            AlertDialog editDialog = builder.show();
                            editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }
                    break;
                    case 4: {
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.are_you_sure_you_want_to_remove).setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dlg, int whichButton) {
                                            // After a successful delete, a comment with no
                                            // children is removed from items and its row removed;
                                            // one with replies stays, with its body replaced by
                                            // the deleted-comment text, so its replies keep their
                                            // parent.
                                            GenericRedditOps.delete(activity, comment, new GenericRedditOps.Callback() {
                                                @Override
                                                protected void onSuccess() {
                                                    if (items != null) {
                                                        if (commentNode.getChildren().size() == 0) {
                                                            items.remove(commentNode);
                                                            recyclerView.getAdapter().notifyItemRemoved(position);
                                                        } else {
                                                            ((ObjectNode)commentNode.getComment().getDataNode()).put("body", activity.getResources().getString(R.string.comment_deleted));
                                                            recyclerView.getAdapter().notifyItemChanged(position);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                    case 5: {
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.are_you_sure_you_want_to_gild).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int whichButton) {
                                    GenericRedditOps.gild(comment, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onSuccess() {
                                            // In thread mode the comment is re-read from items at
                                            // position, so the count is raised on the entry the
                                            // adapter renders; otherwise the passed comment is
                                            // changed directly.
                                            Comment workingComment = comment;
                                            if (items != null) {
                                                workingComment = ((CommentNode) items.get(position)).getComment();
                                            }
                                            // The local gild count is raised by one and the row
                                            // rebound, so for example 1 becomes 2 and the "x2"
                                            // count appears.
                                            int times = workingComment.getTimesGilded();
                                            ((ObjectNode) workingComment.getDataNode()).put("gilded", times + 1);
                                            recyclerView.getAdapter().notifyItemChanged(position);
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                    case 6: {
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getResources().getString(R.string.are_you_sure_you_want_to_give_gold_to, comment.getAuthor())).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int whichButton) {
                                    // Giving gold to the user changes no local data, so the
                                    // success callback is empty.
                                    GenericRedditOps.giveGold(activity, comment.getAuthor(), new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onSuccess() {
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                    case 7: {
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.are_you_sure_you_want_to_approve).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int whichButton) {
                                    // Approval only reports success in a snackbar; the local
                                    // approved_by field is not changed, so the approve option is
                                    // still offered the next time the menu opens.
                                    GenericRedditOps.modApprove(comment, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onSuccess() {
                                            Defaults.makeSnackbar(R.string.approved, Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                    case 8: {
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.are_you_sure_you_want_to_remove).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int whichButton) {
                                    // A successful moderator removal updates the list the same way
                                    // as delete: a childless comment's row is removed, otherwise
                                    // its body is replaced.
                                    GenericRedditOps.modRemove(comment, new GenericRedditOps.Callback() {
                                        @Override
                                        protected void onSuccess() {
                                            if (items != null) {
                                                if (commentNode.getChildren().size() == 0) {
                                                    items.remove(commentNode);
                                                    recyclerView.getAdapter().notifyItemRemoved(position);
                                                } else {
                                                    ((ObjectNode) commentNode.getComment().getDataNode()).put("body", activity.getResources().getString(R.string.comment_deleted));
                                                    recyclerView.getAdapter().notifyItemChanged(position);
                                                }
                                            }
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                }
            }
        });

        // The builder is shown at once; every chosen action runs inside the listener set above.
        builder.show();
    }
}
