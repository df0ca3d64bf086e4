/*
 * Shows a mixed list of search results as rows of four kinds: subreddits, submissions, "more"
 * buttons and title bars. `getItemViewType` maps each item's class to a code from 0 to 3,
 * `onCreateViewHolder` inflates the matching layout and holder, and `onBindViewHolder` picks a
 * branch by holder class and casts the item at the same position. The list grows through
 * `addItems` and is emptied by `clear`. Row clicks call back into the owning
 * `SearchResultActivity` through `updateSearch`, `reloadSearch`, or by finishing it with a result.
 * Subscribing runs a background request keyed per subreddit, then updates the button and the
 * subreddit's data node on the main thread.
 */
package org.cylerix.dk.redfeed.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.Thing;
import net.dean.jraw.models.meta.Model;

import org.cylerix.dk.redfeed.SearchResultActivity;
import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.data.reddit.MoreButton;
import org.cylerix.dk.redfeed.data.reddit.TitleBar;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Display order equals list order, so an adapter position indexes this list directly.
     */
    private ArrayList<Thing> items = new ArrayList<>();
    private SearchResultActivity activity;
    /**
     * The same recycler helper is handed to every submission row's `bind`.
     */
    ImageViewRecycler helper = new ImageViewRecycler();

    public SearchResultAdapter(SearchResultActivity activity) {
        this.activity = activity;
    }


    public class SubredditHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView title;
        public Button subscribeButton;
        public TextView subredditName;
        public TextView detail;
        public TextView description;
        public Button searchButton;
        public Subreddit subreddit;

        public SubredditHolder(View v) {
            super(v);
            itemView = v;
            this.title = (TextView) v.findViewById(R.id.activity_search_result_row_subreddit_tv_title);
            this.subscribeButton = (Button) v.findViewById(R.id.activity_search_result_row_subreddit_but_subscribe);
            this.subredditName = (TextView) v.findViewById(R.id.activity_search_result_row_subreddit_tv_subreddit);
            this.detail = (TextView) v.findViewById(R.id.activity_search_result_row_subreddit_tv_detail);
            this.description = (TextView) v.findViewById(R.id.activity_search_result_row_subreddit_tv_description);
            this.searchButton = (Button) v.findViewById(R.id.activity_search_result_row_subreddit_but_search_subreddit);
        }
    }

    public class MoreButtonHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public Button moreButton;

        public MoreButtonHolder(View v) {
            super(v);
            itemView = v;
            this.moreButton = (Button) v.findViewById(R.id.activity_search_result_row_more_but_more);
        }
    }


    public class TitleBarHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView title;

        public TitleBarHolder(View v) {
            super(v);
            itemView = v;
            this.title = (TextView) v.findViewById(R.id.activity_search_result_row_title_bar_tv_title);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // These codes must match `getItemViewType`: 0 is a subreddit, 1 a submission, 2 a more
        // button, and any other code a title bar.
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_search_result_row_subreddit, viewGroup, false);
            return new SubredditHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_main_row_type_reddit, viewGroup, false);
            return new SubmissionViewHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_search_result_row_more, viewGroup, false);
            return new MoreButtonHolder(view);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_search_result_row_title_bar, viewGroup, false);
            return new TitleBarHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a `Subreddit`, `Submission` or `MoreButton` gets code 3, and
        // `onBindViewHolder` then casts it to `TitleBar`.
        Thing item = this.items.get(position);
        if (item instanceof Subreddit) {
            return 0;
        } else if (item instanceof Submission) {
            return 1;
        } else if (item instanceof MoreButton) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        // The shared image loader is set up lazily from the configuration in `Defaults` before any
        // row is bound, since submission rows can load images.
        if(!ImageLoader.getInstance().isInited())ImageLoader.getInstance().init(Defaults.getExistingInstance().imageLoaderConfig);
        if (baseHolder instanceof SubmissionViewHolder) {
            final Submission submission = (Submission) this.items.get(position);
            SubmissionViewHolder holder = (SubmissionViewHolder) baseHolder;
            holder.bind(this.activity, null, submission, null, null, this.helper, position);
            // Voting buttons and the score are hidden after `bind`, so search results show without
            // voting controls.
            holder.upvoteButton.setVisibility(View.GONE);
            holder.downvoteButton.setVisibility(View.GONE);
            holder.scoreView.setVisibility(View.GONE);
            holder.rowView.setClickable(true);
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final MediaProvider mediaProvider = MediaProvider.GetMediaProvider(activity, submission);

                    // The query string is cut off before the permalink is passed on, so
                    // "/r/x/comments/abc/t/?ref=s" becomes "/r/x/comments/abc/t/". A null
                    // permalink is passed through as null.
                    String permaLink = submission.getPermalink();
                    if (permaLink != null) {
                        int questionmark = permaLink.indexOf("?");
                        if (questionmark != -1)
                            permaLink = permaLink.substring(0, questionmark);
                    }

                    GenericRedditOps.openDetail(
                            activity,
                            permaLink,
                            mediaProvider.getThumbLarge(),
                            submission.getFullName(),
                            null,
                            null
                    );
                }
            });
        } else if (baseHolder instanceof SubredditHolder) {
            final Subreddit subreddit = (Subreddit) this.items.get(position);
            final SubredditHolder subredditHolder = (SubredditHolder) baseHolder;
            subredditHolder.title.setText(subreddit.getTitle());
            subredditHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is built from the hash of the subreddit's full name, and
                    // `runWithTimeout` uses the same key below, so a tap is ignored while that
                    // subreddit's request is still running.
                    if(Defaults.isThreadAlive("SearchAdapterSubscribe" + subreddit.getFullName().hashCode())){
                        return;
                    }

                    Runnable subscribe = new Runnable(){
                        @Override
                        public void run(){
                            boolean subbed = false;
                            if(!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)){
                                Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                                return;
                            }
                            else{
                                // The current state is read from the button label. If the label
                                // equals the unsubscribe string, the user is subscribed and the
                                // request sends "unsub"; otherwise it sends "sub".
                                if(subredditHolder.subscribeButton.getText().toString().compareTo(activity.getResources().getString(R.string.unsubscribe)) == 0)subbed = true;
                                final RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                                HttpRequest.Builder builder = null;
                                try {
                                    // The request is a POST to the subscribe endpoint with the
                                    // action and the subreddit's full name as "sr".
                                    builder = reddit.request().endpoint(net.dean.jraw.Endpoints.SUBSCRIBE).post(JrawUtils.mapOf("action", subbed ? "unsub":"sub", "sr", subreddit.getFullName()));

                                    RestResponse response = reddit.execute(builder.build());
                                    if (!response.hasErrors()) {
                                        final ObjectNode node = (ObjectNode)subreddit.getDataNode();
                                        // `subbed` is copied into a final local so the main-thread
                                        // runnable can read it.
                                        final boolean wasSubbed = subbed;
                                        // On success, UI changes are posted to the main thread.
                                        // The button flips to the opposite state, and
                                        // `user_is_subscriber` in the data node is updated so a
                                        // later rebind reads the new state.
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                        if(wasSubbed) {
                                            Defaults.makeSnackbar(R.string.unsubscribed, Snackbar.LENGTH_SHORT).show();
                                            subredditHolder.subscribeButton.setTextColor(activity.getResources().getColorStateList(R.color.green_color_button_text_selector));
                                            subredditHolder.subscribeButton.setBackgroundResource(R.drawable.green_color_button_selector);
                                            subredditHolder.subscribeButton.setText(R.string.subscribe);
                                            node.set("user_is_subscriber", BooleanNode.valueOf(false));
                                        }
                                        else {
                                            Defaults.makeSnackbar(R.string.subscribed, Snackbar.LENGTH_SHORT).show();
                                            subredditHolder.subscribeButton.setTextColor(activity.getResources().getColorStateList(R.color.red_color_button_text_selector));
                                            subredditHolder.subscribeButton.setBackgroundResource(R.drawable.red_color_button_selector);
                                            subredditHolder.subscribeButton.setText(R.string.unsubscribe);
                                            node.set("user_is_subscriber", BooleanNode.valueOf(true));
                                        }
                                            }
                                        });
                                    }
                                    else{
                                        // An error reply from the API shows its reason, while any
                                        // thrown exception below shows only a generic message.
                                        Defaults.makeSnackbar(response.getError().getReason(), Snackbar.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Defaults.makeSnackbar("Error", Snackbar.LENGTH_SHORT).show();
                                }
                            }




                        }
                    };

                    Defaults.runWithTimeout( "SearchAdapterSubscribe" + subreddit.getFullName().hashCode(), subscribe);

                }

            });

            // A missing `user_is_subscriber` counts as not subscribed. Subscribed rows get the red
            // "unsubscribe" button and others the green "subscribe" one, matching the label check
            // in the click handler.
            boolean subbed = subreddit.data("user_is_subscriber") != null ? subreddit.data("user_is_subscriber", Boolean.class):false;
            if(subbed) {
                subredditHolder.subscribeButton.setTextColor(activity.getResources().getColorStateList(R.color.red_color_button_text_selector));
                subredditHolder.subscribeButton.setBackgroundResource(R.drawable.red_color_button_selector);
                subredditHolder.subscribeButton.setText(R.string.unsubscribe);
            }
            else {
                subredditHolder.subscribeButton.setTextColor(activity.getResources().getColorStateList(R.color.green_color_button_text_selector));
                subredditHolder.subscribeButton.setBackgroundResource(R.drawable.green_color_button_selector);
                subredditHolder.subscribeButton.setText(R.string.subscribe);
            }
            subredditHolder.subredditName.setText(subreddit.getDataNode().get("url").asText());
            subredditHolder.subredditName.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    // Tapping the name finishes the activity and hands back the subreddit's `url`
                    // in the "tosubreddit" extra, with result code `RESULT_CANCELED`.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("tosubreddit",subreddit.getDataNode().get("url").asText());
                    activity.setResult(Activity.RESULT_CANCELED,returnIntent);
                    activity.finish();
                }
            });
            // `created` is in seconds, so it is multiplied by 1000 to get the milliseconds `Date`
            // expects.
            Date create = new Date(subreddit.getDataNode().get("created").asLong() * 1000);
            // The detail text reads as "(subscriber count), time ago".
            subredditHolder.detail.setText("(" + subreddit.getSubscriberCount() + "), " + Defaults.getExistingInstance().timeAgo(create));
            subredditHolder.description.setText(subreddit.getPublicDescription());
            // The search button's label is the subreddit `url`; its click passes that label to
            // `updateSearch` with `MODE_SORT`.
            subredditHolder.searchButton.setText(subreddit.data("url"));
            subredditHolder.searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            activity.updateSearch(SearchResultActivity.MODE_SORT, subredditHolder.searchButton.getText().toString());
                    }
            });

        } else if (baseHolder instanceof MoreButtonHolder) {
            final MoreButton moreButton = (MoreButton) this.items.get(position);
            MoreButtonHolder holder = (MoreButtonHolder) baseHolder;
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A subreddit "more" button reloads with MODE_PAGE; every other kind reloads
                    // with MODE_SORT.
                    if (moreButton.GetKind() == Model.Kind.SUBREDDIT) {
                        activity.reloadSearch(SearchResultActivity.MODE_PAGE);
                    } else {
                        activity.reloadSearch(SearchResultActivity.MODE_SORT);
                    }
                }
            });

        } else {
            // A title bar row only shows its title and has no click handling.
            TitleBar titleBar = (TitleBar) this.items.get(position);
            TitleBarHolder holder = (TitleBarHolder) baseHolder;
            holder.title.setText(titleBar.GetTitle());
        }
    }

    @Override
    public int getItemCount() {
        // Null-guarded, so an unset list counts as zero rows.
        return items == null ? 0:items.size();
    }

    public void clear(){
        if(items != null)items.clear();
        // The whole set is reported as changed because every row is gone.
        notifyDataSetChanged();
    }

    /**
     * Appends to the end and reports only the new range. For example, 20 existing items plus 10
     * results report an insert at 20 with count 10, covering positions 20 to 29. An empty result
     * reports a count of zero.
     */
    public void addItems(List<Thing> searchResult) {
        int start = this.items.size();
        this.items.addAll(searchResult);
        int inserted = searchResult.size();
        notifyItemRangeInserted(start, inserted);
    }
}
