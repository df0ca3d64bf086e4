/*
 * Feeds a RecyclerView with one user's profile listing, filtered by a USERPROFILE type, sort
 * order, time range and gilding filter. With a signed-in account, loadContributions fetches a page
 * through the RedditClient on a background thread; otherwise it goes through RedditAnonClient.
 * Both paths end in addContributions, which appends on the main thread and reports a paging cursor
 * to the caller. Holders call back through bindRow and onRowClick, which keep `selected` and
 * `selectedHolder` in step so only one row shows its action layouts.
 */
package org.cylerix.dk.redfeed.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.Contribution;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.EmptyViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.RowActionListener;
import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.data.reddit.NoData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;

/**
 * Lists a user's contributions as comment rows, submission rows or a single placeholder row, and
 * tracks at most one selected row whose action layouts are shown.
 */
public class UserContributionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RowActionListener {
    /**
     * The display order of the rows. addContributions appends pages, clear empties it and
     * removeContribution deletes single items.
     */
    private ArrayList<Contribution> contributions = new ArrayList<>();
    /**
     * One instance is shared by every submission row and is passed into each bind.
     */
    ImageViewRecycler imageRecycler = new ImageViewRecycler();
    /**
     * Compared by reference in bindRow, so it must be the very object held in contributions. Null
     * means no row is selected.
     */
    private PublicContribution selected;
    /**
     * The holder whose action layouts are currently visible, kept so they can be hidden when
     * another row is selected.
     */
    private RecyclerView.ViewHolder selectedHolder;
    /**
     * Passed to every comment holder in bindLink.
     */
    private final RecyclerView recyclerView;
    /**
     * Handed to every submission and comment bind.
     */
    private  Activity activity;

    /**
     * Constructs an adapter for the given activity and the RecyclerView it is attached to.
     */
    public UserContributionAdapter( Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View types must match getItemViewType: 0 is a comment, 1 is a submission, any other
        // value is the placeholder.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_content_detail_comment, parent, false);
            // Return a new holder instance
            holder = new CommentViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_reddit, parent, false);
            // Return a new holder instance
            holder = new SubmissionViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_row_type_no_data, parent, false);
            // Return a new holder instance
            holder = new EmptyViewHolder(view);
        }

        return holder;
    }

    // Returns the ViewType of the Content
    @Override
    public int getItemViewType(int position) {
        Contribution item = contributions.get(position);

        // Any other contribution, such as the NoData placeholder, maps to type 2.
        return item instanceof Comment ? 0 : (item instanceof Submission ? 1 : 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The image loader is initialised on first bind, and only if no earlier call has done so.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(Defaults.getInstance().imageLoaderConfig);

        // Placeholder rows match neither branch and are left unbound.
        if (holder instanceof SubmissionViewHolder) {
            // The cast holds because getItemViewType gives type 1 only to a Submission, and only
            // type 1 creates a SubmissionViewHolder.
            Submission submission = (Submission)contributions.get(position);
            ((SubmissionViewHolder) holder).bind(activity, this, submission, selected instanceof Submission ? (Submission)selected : null, selectedHolder instanceof SubmissionViewHolder ? (SubmissionViewHolder)selectedHolder : null, imageRecycler, position);
        } else if (holder instanceof CommentViewHolder) {
            Comment comment = (Comment)contributions.get(position);

            if (holder instanceof CommentViewHolder)
                ((CommentViewHolder)holder).bindLink(activity,  recyclerView, this, comment);
        }
    }

    @Override
    public int getItemCount() {
        return contributions == null ? 0 : contributions.size();
    }

    // Restores the selection state of a row when it is bound again.
    @Override
    public void bindRow(RecyclerView.ViewHolder holder, Object o) {
        if (holder instanceof SubmissionViewHolder) {
            Submission submission = (Submission)o;

            // Compared by reference. When the selected submission is bound again, the old holder
            // is collapsed and this holder takes over as selectedHolder, so only one holder shows
            // the buttons.
            if (selected == submission) {
                if (selectedHolder != null) {
                    // Any holder that is not a submission holder is treated as a comment holder.
                    if (selectedHolder instanceof SubmissionViewHolder) {
                        ((SubmissionViewHolder)selectedHolder).buttonLayout.setVisibility(View.GONE);
                    } else {
                        ((CommentViewHolder)selectedHolder).topLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)selectedHolder).bottomLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)selectedHolder).replyLayout.setVisibility(View.GONE);
                    }

                }
                selectedHolder = holder;
                ((SubmissionViewHolder)holder).buttonLayout.setVisibility(View.VISIBLE);
            } else {
                ((SubmissionViewHolder)holder).buttonLayout.setVisibility(View.GONE);
            }
        } else if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentHolder = (CommentViewHolder)holder;
            Comment comment = (Comment)o;

            // A selected comment shows its top and bottom layouts. The reply layout is only ever
            // hidden here, never shown.
            if (comment == selected) {
                commentHolder.topLayout.setVisibility(View.VISIBLE);
                commentHolder.bottomLayout.setVisibility(View.VISIBLE);
            } else {
                commentHolder.topLayout.setVisibility(View.GONE);
                commentHolder.bottomLayout.setVisibility(View.GONE);
                // Hiding all three resets a recycled holder that had shown another comment's reply
                // box.
                commentHolder.replyLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRowClick(RecyclerView.ViewHolder holder, Object o) {
        if (holder instanceof SubmissionViewHolder) {
            Submission submission = (Submission)o;

            // Collapses the previously selected row before this one is expanded.
            if (selectedHolder != null) {
                if (selectedHolder instanceof SubmissionViewHolder) {
                    ((SubmissionViewHolder)selectedHolder).buttonLayout.setVisibility(View.GONE);
                } else {
                    ((CommentViewHolder)selectedHolder).topLayout.setVisibility(View.GONE);
                    ((CommentViewHolder)selectedHolder).bottomLayout.setVisibility(View.GONE);
                    ((CommentViewHolder)selectedHolder).replyLayout.setVisibility(View.GONE);
                }
            }
            // selected and selectedHolder are set together here, which is the pairing bindRow
            // relies on when the row is bound again.
            this.selected = submission;
            selectedHolder = holder;
            ((SubmissionViewHolder)holder).buttonLayout.setVisibility(View.VISIBLE);
        } else if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentHolder = (CommentViewHolder)holder;
            Comment comment = (Comment)o;

            // The old row is collapsed only when a selection exists, and selectedHolder is then
            // expected to be non-null.
            if (this.selected != null) {
                if (selectedHolder instanceof SubmissionViewHolder) {
                    ((SubmissionViewHolder)selectedHolder).buttonLayout.setVisibility(View.GONE);
                } else {
                    ((CommentViewHolder)selectedHolder).topLayout.setVisibility(View.GONE);
                    ((CommentViewHolder)selectedHolder).bottomLayout.setVisibility(View.GONE);
                    ((CommentViewHolder)selectedHolder).replyLayout.setVisibility(View.GONE);
                }
            }
            selectedHolder = commentHolder;
            // The selection is taken from the holder's own comment rather than from o.
            selected = commentHolder.comment;
            commentHolder.topLayout.setVisibility(View.VISIBLE);
            // The reply layout is not opened on selection.
            commentHolder.bottomLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Tolerates a null list and always sends a full data-set change.
     */
    public void clear() {
        if (contributions != null) {
            contributions.clear();
        }
        // Only the list is emptied; selected and selectedHolder keep their values.
        this.notifyDataSetChanged();
    }

    /**
     * startIndex is taken before appending so the notified range starts at the first new row. For
     * example, 25 existing rows plus 10 new ones gives notifyItemRangeInserted(25, 10).
     */
    private void addContributions(final Listing<Contribution> newData, final FrameLayout loadingFrame, final IGenericOnComplete callback) {
        // The list changes, notifications and view changes are posted to the UI thread together
        // because this method is also reached from the background loader.
        Defaults.runOnMainThread(new Runnable() {
            public void run() {
                final int startIndex = contributions.size();
                contributions.addAll(newData);
                int addedCount = newData.size();
                final boolean empty;

                // The placeholder is added only when the list is still empty after appending, and
                // it counts as one inserted row.
                if (contributions.size() == 0 && addedCount == 0) {
                    empty = true;

                    // Show a placeholder row when there is nothing to display
                    NoData data = new NoData(null);
                    contributions.add(data);
                    // For an empty first page this gives startIndex 0 and itemCount 1, so the
                    // inserted range is (0, 1).
                    addedCount = 1;
                } else
                    empty = false;

                final int itemCount = addedCount;
                notifyItemRangeInserted(startIndex, itemCount);
                // Hidden only after the rows are in place, so it covers the whole fetch.
                if (loadingFrame != null)
                    loadingFrame.setVisibility(View.GONE);
                if (callback != null) {
                    // The callback receives {cursor, count}: a null cursor with count "1" for the
                    // placeholder, otherwise the full name of the last row, which fits the after
                    // parameter of loadContributions.
                    if (empty == true)
                        callback.onComplete(new String[]{null, String.valueOf(itemCount)});
                    else
                        callback.onComplete(new String[]{contributions.get(contributions.size() - 1).getFullName(), String.valueOf(itemCount)});
                }
            }
        });
    }

    /**
     * Loads one page of a user's contributions. Signed-in accounts use the client on a background
     * thread, others use the anonymous API. loadingFrame stays visible until rows are appended.
     */
    public void loadContributions(final String username,
                                  final UserProfileActivity.USERPROFILE profile,
                                  final String after,
                                  final RedditAnonClient.SORTED_BY_PROFILE sortedByProfile,
                                  final RedditAnonClient.FROM_TIME fromTime,
                                  final RedditAnonClient.GILDINGS gildings,
                                  final FrameLayout loadingFrame,
                                  final IGenericOnComplete callback) {
        // Shown on the calling thread before either path starts.
        if (loadingFrame != null)
            loadingFrame.setVisibility(View.VISIBLE);

        // Login is checked on every call, so signing in or out switches paths from the next page
        // on.
        if (Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The client is used on this background thread because execute blocks until
                    // the response arrives, and Android forbids network calls on the main thread.
                    final RedditClient reddit = Defaults.getInstance().getUserClient();
                    RestResponse response;

                    // The first page sends an empty after value. Later pages send the cursor.
                    if (after == null)
                        response = reddit.execute(reddit.request().endpoint(profile.getData(),new Object[]{ username})
                                .query(JrawUtils.mapOf("show", gildings.getValue(),"sort", sortedByProfile.getValue(),"t", fromTime.getValue(), "username",  username, "after", "")).build());
                    else
                        response = reddit.execute(reddit.request().endpoint(profile.getData(),new Object[] {username})
                                .query(JrawUtils.mapOf("show", gildings.getValue(),"sort", sortedByProfile.getValue(),"t", fromTime.getValue(), "username",  username, "after", after)).build());

                    // Errors and 403 responses become an empty listing, so the loading frame is
                    // still hidden and the callback still runs. An empty adapter then shows the
                    // placeholder.
                    if (response.hasErrors() || response.getStatusCode() == 403) {
                        Listing<Contribution> emptyList = new Listing<>(Contribution.class);
                        addContributions(emptyList, loadingFrame, callback);
                    } else {
                        // The page sits under the "data" field of the JSON response, and Listing
                        // parses its children as Contribution models.
                        Listing<Contribution> finalResult = new Listing<>(response.getJson().get("data"), Contribution.class);
                        addContributions(finalResult, loadingFrame, callback);
                    }
                }
            });
        } else {
            // Anonymous path: the page size is fixed at 25, and the sort, time and gilding values
            // are not passed.
            Defaults.getInstance().getRedditAnonClient().getUserListing(username, profile.getDataText(),25, after, new RedditAnonClient.ResultCallback<Listing<Contribution>>() {
                @Override
                public void onResult(Listing<Contribution> object) {
                    // addContributions posts to the main thread itself, so this works whatever
                    // thread onResult runs on.
                    addContributions(object, loadingFrame, callback);
                }
            });
        }
    }

    /**
     * Removes by equals. No adapter notification is sent here.
     */
    public void removeContribution(PublicContribution contribution) {
        // Because nothing is notified, the caller must tell the adapter about the removed row. A
        // removed item that was selected stays referenced by selected.
        contributions.remove(contribution);
    }
}
