/*
 * Lists reddit inbox messages in a RecyclerView and lets the user act on each one through the
 * reddit API. Messages arrive through addMessages and clearMessages, and a NoMessage entry in the
 * list is drawn as a "no data" row instead of a message. Binding an unread message queues its full
 * name in pendingIds and posts a throttled runnable, which sends every queued id in one
 * comma-separated READ_MESSAGE request. Report, block, reply and the read/unread toggle each run
 * their network call through Defaults background helpers and show the result in a snackbar on the
 * main thread.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.rjeschke.txtmark.Processor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dean.jraw.Endpoints;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.DistinguishedStatus;
import net.dean.jraw.models.Message;
import net.dean.jraw.models.Subreddit;

import org.cylerix.dk.redfeed.DrawerFragment;
import org.cylerix.dk.redfeed.MessageActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.adapter.comment.EmptyViewHolder;
import org.cylerix.dk.redfeed.data.reddit.NoMessage;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.ClickableLinkMovement;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.RunnableDelayHandler;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns VIEW_TYPE_NO_DATA for NoMessage entries and VIEW_TYPE_MESSAGE for
     * everything else; onCreateViewHolder picks the layout from it.
     */
    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_NO_DATA = 1;

    private ArrayList<Message> messages = new ArrayList<>();
    private MessageActivity activity;

    /**
     * Synchronized because ids are added on the main thread during binding and read on a
     * background thread when the throttled request is built.
     */
    private List<String> pendingIds;
    private RunnableDelayHandler throttle;

    public MessageAdapter(MessageActivity activity) {
        this.activity = activity;

        pendingIds = Collections.synchronizedList(new ArrayList<String>());

        // Runs after the delay given to postWithDelay; it checks login first and only then moves
        // the request to a background thread, since execute blocks on the network.
        throttle = new RunnableDelayHandler(new Runnable() {

            @Override
            public void run() {
                if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Defaults.makeSnackbar(
                            R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                } else {
                    Defaults.runInBackground(new Runnable() {

                        @Override
                        public void run() {

                            RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                            HttpRequest.Builder req = reddit.request();

                            req.endpoint(Endpoints.READ_MESSAGE);

                            StringBuilder builder = new StringBuilder();

                            // Joins the queued names with commas and no trailing separator: ids
                            // t4_a, t4_b, t4_c give "t4_a,t4_b,t4_c"; an empty queue gives an
                            // empty string.
                            for (int i = 0; i < pendingIds.size(); i++) {
                                builder.append(pendingIds.get(i));
                                if (i != pendingIds.size() - 1) builder.append(",");
                            }

                            // The response is only inspected for errors on the main thread; a
                            // successful mark-read shows nothing.
                            final RestResponse response = reddit.execute(req.post(
                                    JrawUtils.mapOf("id", builder.toString()))
                                    .build());

                            Defaults.runOnMainThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (response.hasErrors())
                                        Defaults.makeSnackbar(response.getError().getReason(), Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                };
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any view type other than VIEW_TYPE_MESSAGE gets the empty-row layout and holder.
        if (viewType == VIEW_TYPE_MESSAGE) {
            View v = inflater.inflate(R.layout.activity_message_row_type_message, parent, false);
            vh = new MessageAdapter.MessageViewHolder(v);
        }
        else {
            View v = inflater.inflate(R.layout.fragment_main_row_type_no_data, parent, false);
            vh = new EmptyViewHolder(v);
        }

        return vh;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The image loader is initialised on first bind with the shared configuration if nothing
        // has done so yet, because it must be initialised before it is used.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(Defaults.getExistingInstance().imageLoaderConfig);
        }

        // Do nothing for "no data" row
        if (holder instanceof EmptyViewHolder) { }
        else {

        final MessageViewHolder viewHolder = (MessageViewHolder) holder;
        final Message message = messages.get(position);

        // Unread messages get the flair background and are queued for marking as read; read ones
        // get the theme background, which also resets the colour on a recycled holder.
        if (!message.isRead()) {
            viewHolder.rootView.setBackgroundResource(R.color.link_flair_background_color);
            pendingIds.add(message.getFullName());
            // Every bind of an unread message posts the throttle again, and rebinding the same
            // unread row adds its name again, so the queue can hold the same id more than once.
            throttle.postWithDelay(2000);
        } else {
            viewHolder.rootView.setBackgroundResource(Defaults.getThemeColorResId(activity,
                    R.attr.themeColorBackground));
        }

        viewHolder.titleView.setText(message.getSubject());

        viewHolder.userView.setText(message.getAuthor());
        // The author name is coloured by distinguished status: admin, then moderator, with every
        // other status falling back to the plain colour.
        DistinguishedStatus distinguished = GenericRedditOps.distinguishedStatus(message);

        if (distinguished == DistinguishedStatus.ADMIN)
            viewHolder.userView
                    .setTextColor(activity.getResources().getColor(R.color.color_admin));
        else if (distinguished == DistinguishedStatus.MODERATOR)
            viewHolder.userView.setTextColor(activity.getResources()
                    .getColor(R.color.color_moderator));
        else
            viewHolder.userView.setTextColor(activity.getResources().getColor(R.color.color_other));

        viewHolder.userView.setClickable(true);
        viewHolder.userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, UserProfileActivity.class);
                i.putExtra("authorextra", message.getAuthor());
                activity.startActivity(i);
            }
        });

        // Messages without a subreddit show an empty label, and the click listener below checks
        // for null again so such a label does nothing when tapped.
        if (message.getSubreddit() != null)
            viewHolder.subredditView.setText("/r/" + message.getSubreddit());
        else
            viewHolder.subredditView.setText("");

        viewHolder.subredditView.setClickable(true);
        viewHolder.subredditView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (message.getSubreddit() != null) {
                    // Passes the displayed text including its prefix, for example "/r/android",
                    // then closes the message screen.
                    DrawerFragment.SelectSubreddit(viewHolder.subredditView.getText().toString(), null);
                    activity.finish();
                }
            }
        });

        viewHolder.subredditView.setTextColor(Defaults.getThemeColor(activity,
                R.attr.themeTextColorPrimary));

        viewHolder.dateView.setText(Defaults.getExistingInstance().timeAgo(
                message.getCreatedUtc()));

        // Low CPU mode skips the markdown to HTML conversion and shows the raw body; otherwise the
        // body is processed with the shared markdown config and turned into styled text.
        boolean lowCpuMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                "today_widget_settings_content_low_cpu_mode", false);

        if (!lowCpuMode) {
            String html = Processor.process(message.getBody(), Defaults.markdownConfig);
            viewHolder.bodyView.setText(Html.fromHtml(html));
        } else {
            viewHolder.bodyView.setText(message.getBody());
        }

        // Needed for links inside the rendered body to respond to taps.
        viewHolder.bodyView.setMovementMethod(ClickableLinkMovement.getInstance());

        // The tag records the button's state for toggleRead: 0 means the message is read and the
        // button offers mark unread, 1 means it is unread and offers mark read.
        if (message.isRead()) {
            viewHolder.unreadButton.setTag(0);
            viewHolder.unreadButton.setText(R.string.mark_unread);
        } else {
            viewHolder.unreadButton.setTag(1);
            viewHolder.unreadButton.setText(R.string.mark_read);
        }

        viewHolder.unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRead(viewHolder.unreadButton, message);
            }
        });

        viewHolder.reportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                final LinearLayout layout = new LinearLayout(activity);

                final EditText hidden = new EditText(activity);
                final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_report,
                        null, false);
                final EditText otherReason = (EditText) view.findViewById(R.id.dialog_report_et_o);

                hidden.setVisibility(View.GONE);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.addView(hidden, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The radio group lives inside the inflated report layout, which is wrapped in a
                // vertical LinearLayout together with a hidden EditText.
                final RadioGroup reasonGroup = (RadioGroup) view.findViewById(R.id.dialog_report_rg);

                dialogBuilder.setView(layout);

                dialogBuilder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        // With no option checked the group returns -1, findViewById then yields
                        // null, and the user is asked to pick a reason.
                        final int id = reasonGroup.getCheckedRadioButtonId();
                        final RadioButton button = (RadioButton) view.findViewById(id);

                        if (button == null) {
                            Defaults.makeSnackbar(R.string.select_reason, Snackbar.LENGTH_SHORT).show();
                        }
                        else if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(
                                    R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                        else {

                            Defaults.runInBackground(new Runnable() {

                                @Override
                                public void run() {

                                    String reason = button.getText().toString();
                                    String other = otherReason.getText().toString();

                                    // A button tag of 1 sends only the free text as other_reason
                                    // and clears reason; any other tag sends the button label as
                                    // reason and clears the free text. The tag is parsed as an
                                    // integer, so a non-numeric tag would throw.
                                    if (Integer.valueOf(button.getTag().toString()) == 1) {
                                        reason = "";
                                    } else {
                                        other = "";
                                    }

                                    // Free text longer than 100 characters is cut: a 150-character
                                    // reason sends only its first 100.
                                    if (other.length() > 100) other = other.substring(0, 100);

                                    RedditClient reddit = Defaults.getExistingInstance()
                                            .getUserClient();

                                    final RestResponse response = reddit.execute(reddit.request()
                                            .endpoint(Endpoints.REPORT)
                                            .post(JrawUtils.mapOf(
                                                    "api_type", "json",
                                                    "other_reason", other,
                                                    "reason", reason,
                                                    "thing_id", message.getFullName()
                                            ))
                                            .build());

                                    Defaults.runOnMainThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            // The dialog is dismissed here only on success; on
                                            // error the snackbar shows the server's reason.
                                            if (!response.hasErrors()) {
                                                Defaults.makeSnackbar(R.string.reported, Snackbar.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                            else {
                                                Defaults.makeSnackbar(
                                                        response.getError().getReason(), Snackbar.LENGTH_SHORT).show();
                                            }

                                        }
                                    });
                                }
                            });
                        }

                    }
                });

                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialogBuilder.show();

            }

        });

        viewHolder.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Defaults.makeSnackbar(
                            R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                } else {

                    // The key is built from the hash of the message's full name, so a second tap
                    // on the same message while its block request is still alive does nothing.
                    String threadHash = "MessageAdapterBlock" + message.getFullName().hashCode();

                    if (!Defaults.isThreadAlive(threadHash)) {

                        Defaults.runWithTimeout(threadHash, new Runnable() {

                            @Override
                            public void run() {
                                RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                                final RestResponse response = reddit
                                        .execute(reddit
                                                .request()
                                                .endpoint(Endpoints.BLOCK)
                                                .post(JrawUtils.mapOf(
                                                        "id", message.getFullName()
                                                )).build());

                                Defaults.runOnMainThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!response.hasErrors())
                                            Defaults.makeSnackbar(R.string.blocked, Snackbar.LENGTH_SHORT).show();
                                        else
                                            Defaults.makeSnackbar(response.getError().getReason(),
                                                    Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                    }

                }

            }
        });

        // REPLY BUTTON
        viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the reply area open or closed.
                if (viewHolder.replyLayout.getVisibility() == View.GONE)
                    viewHolder.replyLayout.setVisibility(View.VISIBLE);
                else
                    viewHolder.replyLayout.setVisibility(View.GONE);
            }
        });

        // REPLY IN BUTTON
        viewHolder.replyInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply text is read on the main thread before the request is handed to the
                // background thread; an empty text is still sent.
                final String text = viewHolder.replyText.getText().toString();

                // Network requests must not run on the main thread
                Defaults.runInBackground(new Runnable() {

                    @Override
                    public void run() {
                        RedditClient reddit = Defaults.getExistingInstance().getUserClient();

                        final RestResponse response = reddit.execute(reddit.request().endpoint(Endpoints.COMMENT)
                                .post(JrawUtils.mapOf(
                                        "api_type", "json",
                                        "text", text,
                                        "thing_id", message.getFullName()
                                ))
                                .build());

                        Defaults.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!response.hasErrors())
                                    Defaults.makeSnackbar(R.string.submitted, Snackbar.LENGTH_SHORT).show();
                                else
                                    Defaults.makeSnackbar(response.getError().getReason(),
                                            Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

            }
        });

        // CANCEL BUTTON
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the draft as well as hiding the area, so reopening starts
                // empty.
                viewHolder.replyText.setText("");
                viewHolder.replyLayout.setVisibility(View.GONE);
            }
        });

        // REDDIQUETTE BUTTON

        viewHolder.reddiquetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Defaults.openReddiquette(activity);
            }
        });

        // FORMATTING BUTTON

        viewHolder.formattingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Defaults.showFormattingHelp(activity);
            }
        });

        }

    }

    @Override
    public int getItemViewType(int position) {
        // Throws if position is out of range; RecyclerView only asks for positions below
        // getItemCount.
        return messages.get(position) instanceof NoMessage ? VIEW_TYPE_NO_DATA : VIEW_TYPE_MESSAGE;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, so the list can be empty or absent without a crash.
        return (messages == null) ? 0 : messages.size();
    }

    public void clearMessages() {
        // Uses a full refresh because every row is removed at once.
        if (messages != null) messages.clear();

        notifyDataSetChanged();
    }

    public void addMessages(List<Message> newMessages) {

        // Only the appended range is announced: with 10 messages already shown and 5 added, items
        // 10 to 14 are reported as inserted.
        int oldSize = this.messages.size();
        this.messages.addAll(newMessages);

        notifyItemRangeInserted(oldSize, newMessages.size());
    }


    /**
     * Looks up every view of the message row once, so binding only fills them in and attaches
     * listeners.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView titleView, userView, subredditView, dateView, bodyView;
        public Subreddit subreddit;

        public Button reportButton, blockButton, unreadButton, replyButton;
        public Button replyInButton, cancelButton, reddiquetteButton, formattingButton;

        public LinearLayout replyLayout;
        public EditText replyText;

        public MessageViewHolder(View view) {
            super(view);
            rootView = view;

            titleView = (TextView) view.findViewById(R.id.activity_message_row_type_message_tv_title);

            userView = (TextView) view
                    .findViewById(R.id.activity_message_row_type_message_tv_user);

            subredditView = (TextView) view
                    .findViewById(R.id.activity_message_row_type_message_tv_subreddit);

            dateView = (TextView) view
                    .findViewById(R.id.activity_message_row_type_message_tv_date);

            bodyView = (TextView) view
                    .findViewById(R.id.activity_message_row_type_message_tv_body);

            reportButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_report);

            blockButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_block_user);

            unreadButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_mark_unread);

            replyButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_reply);

            replyLayout = (LinearLayout) view
                    .findViewById(R.id.activity_message_row_type_message_ll_reply);

            replyText = (EditText) view
                    .findViewById(R.id.activity_message_row_type_message_et_reply);

            replyInButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_reply_in);

            cancelButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_cancel);

            reddiquetteButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_reddiquette);

            formattingButton = (Button) view
                    .findViewById(R.id.activity_message_row_type_message_but_formatting_help);

        }
    }

    /**
     * Sends the read or unread call for one message, chosen from the button's tag, and flips the
     * tag and label only when the server reports success.
     */
    public void toggleRead(final Button unreadButton, final Message message) {

        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(
                    R.string.you_have_to_be_logged_in_to_complete_this_request,
                    Snackbar.LENGTH_SHORT).show();
        } else {
            // Same per-message key scheme as block, with its own prefix, so a toggle and a block
            // for one message can run at the same time while two toggles for it cannot.
            String threadHash = "MessageAdapterUnread"
                    + message.getFullName().hashCode();
            if (!Defaults.isThreadAlive(threadHash)) {
                Defaults.runWithTimeout(threadHash, new Runnable() {

                    @Override
                    public void run() {

                        RedditClient client = Defaults.getExistingInstance().getUserClient();
                        HttpRequest.Builder req = client.request();

                        // Tag 0 (message currently read) calls UNREAD_MESSAGE; tag 1 calls
                        // READ_MESSAGE.
                        if (Integer.valueOf(unreadButton.getTag().toString()) == 0) {
                            req.endpoint(Endpoints.UNREAD_MESSAGE);
                        } else {
                            req.endpoint(Endpoints.READ_MESSAGE);
                        }

                        final RestResponse response = client.execute(req.post(
                                JrawUtils.mapOf("id", message.getFullName())).build());

                        Defaults.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!response.hasErrors()) {
                                    // The tag is read again here to decide which way to flip: 0
                                    // becomes 1 with the mark read label after marking unread, and
                                    // 1 becomes 0 with the mark unread label.
                                    if (Integer.valueOf(unreadButton.getTag().toString()) == 0) {
                                        Defaults.makeSnackbar(R.string.marked, Snackbar.LENGTH_SHORT).show();
                                        unreadButton.setText(R.string.mark_read);
                                        unreadButton.setTag(1);
                                    } else {
                                        Defaults.makeSnackbar(R.string.unmarked, Snackbar.LENGTH_SHORT).show();
                                        unreadButton.setText(R.string.mark_unread);
                                        unreadButton.setTag(0);
                                    }
                                } else {
                                    // On error the tag and label stay as they were, so the next
                                    // tap retries the same call.
                                    Defaults.makeSnackbar(response.getError().getReason(), Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

}
