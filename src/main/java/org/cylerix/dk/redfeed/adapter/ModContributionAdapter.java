/*
 * Feeds a RecyclerView with one subreddit's moderation listing, such as the queue or the reports.
 * loadContributions fetches a page on a background thread through the signed-in client.
 * appendListing then moves the result to the main thread, appends it and reports the last full
 * name so the caller can ask for the next page. Rows are bound by type through the holder classes,
 * which call back through bindRow and onRowClick. Those two methods keep `selected` and
 * `selectedHolder` in step so only one row shows its action layouts.
 */
package org.cylerix.dk.redfeed.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Comment;
import net.dean.jraw.models.Contribution;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.ModActivity;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.EmptyViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.RowActionListener;
import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.data.reddit.NoData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;

/**
 * Adapter over a mixed list of comments, submissions and a no-data placeholder. At most one row is
 * expanded at a time: `selected` is the expanded item and `selectedHolder` is the holder currently
 * showing it.
 */
public class ModContributionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RowActionListener {
    /**
     * The display order of the rows. appendListing adds to it on the main thread, clear empties it
     * and removeContribution deletes single items.
     */
    private ArrayList<Contribution> contributions = new ArrayList<Contribution>();
    /**
     * Compared by reference in bindRow, so it must be the very object held in contributions. Null
     * means no row is expanded.
     */
    private PublicContribution selected;
    /**
     * After recycling, this holder can end up showing another item, which is why bindRow moves it
     * to whichever holder shows `selected`.
     */
    private RecyclerView.ViewHolder selectedHolder;
    private Activity activity;
    /**
     * One instance, passed into every submission bind.
     */
    ImageViewRecycler helper = new ImageViewRecycler();
    private final RecyclerView recyclerView;

    public ModContributionAdapter(Activity activity, RecyclerView recyclerView){
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType){
            case 0:  // comment
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_content_detail_comment, viewGroup, false);
                return new CommentViewHolder(view);


            case 1:  // submission
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_main_row_type_reddit, viewGroup, false);
                return new SubmissionViewHolder(view);

            // Type 2: the NoData placeholder row, and any contribution that is neither a comment
            // nor a submission.
            default:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_main_row_type_no_data, viewGroup, false);
                return new EmptyViewHolder(view);
        }
    }

    /**
     * These codes must match the cases in `onCreateViewHolder`. Any contribution that is neither a
     * comment nor a submission, such as `NoData`, gets the empty-row layout.
     */
    @Override
    public int getItemViewType(int position) {
        Contribution item = this.contributions.get(position);
        if(item instanceof Comment){
            return 0;
        }
        else if(item instanceof Submission){
            return  1;
        }
        else
            return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        // The image loader is set up on first bind, before any holder can load an image.
        if(!ImageLoader.getInstance().isInited())ImageLoader.getInstance().init(Defaults.getExistingInstance().imageLoaderConfig);
        if(baseHolder instanceof SubmissionViewHolder) {
            // The cast holds because a SubmissionViewHolder is created only for view type 1, which
            // getItemViewType gives only to a Submission.
            Submission submission = (Submission) contributions.get(position);
            SubmissionViewHolder holder = (SubmissionViewHolder)baseHolder;
            // The current selection and its holder are passed only when they are of the submission
            // kind, otherwise null, so the holder can tell whether this row is the expanded one.
            holder.bind(this.activity, this, submission, this.selected instanceof Submission ? (Submission) this.selected : null, selectedHolder instanceof SubmissionViewHolder ? (SubmissionViewHolder) selectedHolder : null, helper, position);
        }
        else if(baseHolder instanceof CommentViewHolder) {
            // Placeholder rows match neither branch and are never bound.
            Comment comment = (Comment) contributions.get(position);
            if( baseHolder instanceof  CommentViewHolder){
                ((CommentViewHolder)baseHolder).bindMinimal(activity, this.recyclerView, this, comment, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return contributions == null ? 0:contributions.size();
        }

    /**
     * Called when a recycled holder is rebound. Selection is matched by item identity (==), not by
     * holder, so the selected item keeps its expanded look in whichever holder now shows it.
     */
    @Override
    public void bindRow(RecyclerView.ViewHolder baseHolder, Object item){
        if(baseHolder instanceof SubmissionViewHolder) {
            Submission submission = (Submission) item;
            // A submission that is not selected has its buttons hidden, which clears what a
            // recycled holder kept from its previous item.
            if (this.selected == submission) {
                // The previous holder is collapsed whatever kind it is, even when it is this same
                // holder; the lines after this check expand it again.
                if (this.selectedHolder != null) {
                    if (this.selectedHolder instanceof SubmissionViewHolder) {
                        ((SubmissionViewHolder)this.selectedHolder).buttonLayout.setVisibility(View.GONE);
                    } else {
                        ((CommentViewHolder)this.selectedHolder).topLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)this.selectedHolder).bottomLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)this.selectedHolder).replyLayout.setVisibility(View.GONE);
                    }
                }
                // The old holder may now show another item, so selection follows the holder that
                // currently shows the selected item.
                this.selectedHolder = baseHolder;
                ((SubmissionViewHolder) baseHolder).buttonLayout.setVisibility(View.VISIBLE);
            }
            else {
                ((SubmissionViewHolder) baseHolder).buttonLayout.setVisibility(View.GONE);
            }

        }
        else if(baseHolder instanceof CommentViewHolder) {
            CommentViewHolder holder = (CommentViewHolder)baseHolder;
            Comment comment = (Comment) item;
            // For the selected comment only the top and bottom layouts are forced visible. The
            // reply layout keeps whatever state it had.
            if (comment == this.selected) {
                holder.topLayout.setVisibility(View.VISIBLE);
                holder.bottomLayout.setVisibility(View.VISIBLE);
            }
            else {
                holder.topLayout.setVisibility(View.GONE);
                holder.bottomLayout.setVisibility(View.GONE);
                // Hiding all three resets a recycled holder that had shown another comment's reply
                // box.
                holder.replyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always collapses the previous selection first, whatever its type, then expands the clicked
     * row. Clicking the expanded row again keeps it expanded rather than toggling it.
     */
    @Override
    public void onRowClick(RecyclerView.ViewHolder baseHolder, Object item){
            if (baseHolder instanceof SubmissionViewHolder) {
                Submission submission = (Submission) item;
                if (this.selectedHolder != null) {
                    if (this.selectedHolder instanceof SubmissionViewHolder) {
                        ((SubmissionViewHolder)this.selectedHolder).buttonLayout.setVisibility(View.GONE);
                    } else {
                        ((CommentViewHolder)this.selectedHolder).topLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)this.selectedHolder).bottomLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)this.selectedHolder).replyLayout.setVisibility(View.GONE);
                    }
                }
                // The holder and item are stored together, and bindRow later moves the holder
                // reference if the item is shown by another holder.
                this.selectedHolder = baseHolder;
                this.selected = submission;
                ((SubmissionViewHolder) baseHolder).buttonLayout.setVisibility(View.VISIBLE);
            }
            else if (baseHolder instanceof CommentViewHolder) {
                CommentViewHolder holder = (CommentViewHolder)baseHolder;
                Comment comment = (Comment) item;
                // The same collapse as in the submission branch, so a comment click also closes an
                // expanded submission.
                if (this.selectedHolder != null) {
                    if (this.selectedHolder instanceof SubmissionViewHolder) {
                        ((SubmissionViewHolder)this.selectedHolder).buttonLayout.setVisibility(View.GONE);
                    } else {
                        ((CommentViewHolder)this.selectedHolder).topLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)this.selectedHolder).bottomLayout.setVisibility(View.GONE);
                        ((CommentViewHolder)this.selectedHolder).replyLayout.setVisibility(View.GONE);
                    }
                }
                this.selectedHolder = baseHolder;
                // The selection is taken from the holder's own comment, not from the `item`
                // argument.
                this.selected = ((CommentViewHolder) baseHolder).comment;
                holder.topLayout.setVisibility(View.VISIBLE);
                // The reply layout is not opened on selection; it stays as it was.
                holder.bottomLayout.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Only the list is emptied; `selected` and `selectedHolder` keep their values until the next
     * click.
     */
    public void clear(){
        if (contributions != null) {
            contributions.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }


    /**
     * Called on the background thread that did the fetch. The list change, the insert
     * notification, the loading-frame hide and the callback are posted to the main thread.
     */
    private void appendListing(final Listing<Contribution> data, final FrameLayout loadingFrame, final IGenericOnComplete onComplete){
        Runnable action = new Runnable(){
            public void run(){
                    // Taken before addAll so the notified range starts at the first new row. For
                    // example, 50 rows plus a 10-item page gives notifyItemRangeInserted(50, 10).
                    final int start = contributions.size();
                    contributions.addAll(data);
                    int size = data.size();
                    final boolean empty;
                    // Because `data` was already appended, this is true only when both the list
                    // and the page are empty. Then a single `NoData` row is shown and the callback
                    // gets null instead of a full name.
                    if(contributions.size() == 0 && size == 0){
                        NoData nd = new NoData(null);
                        contributions.add(nd);
                        size = 1;
                        empty = true;
                    }
                    else{
                        empty = false;
                    }
                    final int count = size;
                    // For the placeholder this is notifyItemRangeInserted(0, 1).
                    notifyItemRangeInserted(start, count);
                    // Hidden only here, after the rows are in place, so the frame covers the whole
                    // fetch.
                    if(loadingFrame != null)loadingFrame.setVisibility(View.GONE);
                    if(onComplete != null){
                        if(empty){
                            // For the placeholder the callback receives {null, "1"}.
                            onComplete.onComplete(new String[]{null,""+count});
                        }
                        else{
                            // The callback gets the full name of the last item in the whole list
                            // plus the page size. After an empty later page this repeats the
                            // previous last full name with count "0".
                            onComplete.onComplete(new String[]{contributions.get(contributions.size() - 1).getFullName(), "" + count});
                            }
                        }

            }
        };

        // RecyclerView notifications and view visibility changes must happen on the main thread,
        // while this method is called from the loader thread.
        Defaults.runOnMainThread(action);
    }

    /**
     * If no reddit account is logged in, nothing is fetched, the listener is never called and the
     * loading frame stays visible.
     */
    public void loadContributions(
            final String baseUrl,
            final ModActivity.MODERATOR moderator,
            final String after,
            final FrameLayout loadingFrame,
            final IGenericOnComplete listener
    ){


        if(loadingFrame != null)loadingFrame.setVisibility(View.VISIBLE);

        if(Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)){
            Runnable load = new Runnable() {
                @Override
                public void run() {
                    // The request runs on this background thread because reddit.execute blocks
                    // until the response arrives, and Android forbids network calls on the main
                    // thread.
                    final RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                    // The request path is `baseUrl` followed by the moderator endpoint's URI.
                    // `after` pages forward from the last full name the callback reported.
                    HttpRequest.Builder builder = reddit.request().path(baseUrl + moderator.getData().getEndpoint().getUri()).get();

                    if (after != null) {
                        // Page forward
                        builder.query(JrawUtils.mapOf("after", after));
                    }

                    // execute is synchronous, so the status check and parse below see the complete
                    // response.
                    RestResponse response = reddit.execute(builder.build());
                    // An error or a 403 is turned into an empty listing, so the loading frame
                    // still hides and the listener still fires.
                    if(!response.hasErrors() && response.getStatusCode() != 403) {
                        // The listing payload sits under the "data" field of reddit's JSON
                        // response, and Listing parses its children as Contribution models.
                        JsonNode node = response.getJson().get("data");
                        Listing<Contribution> listing = new Listing<>(node, Contribution.class);
                        appendListing(listing, loadingFrame, listener);
                    }
                    else{
                        // An empty Listing has size 0, so appendListing adds the placeholder when
                        // the adapter holds no rows yet.
                        Listing<Contribution> listing = new Listing<>(Contribution.class);
                        appendListing(listing, loadingFrame, listener);
                    }
            }
            };

            Defaults.runInBackground(load);
        }
    }

    /**
     * Removes the item by equality and only changes the list. No change notification is sent from
     * here.
     */
    public void removeContribution(PublicContribution offender) {
        // Because nothing is notified, the caller must tell the adapter about the removed row. If
        // the removed item was selected, `selected` still refers to it.
        this.contributions.remove(offender);
    }
}
