package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.R;
import org.cylerix.dk.redfeed.adapter.viewholder.LoadMoreWearViewHolder;
import org.cylerix.dk.redfeed.adapter.viewholder.RedditWearViewHolder;
import org.cylerix.dk.redfeed.data.WearMainResponse;

/**
 * Feed list whose last row is always a load-more row once anything has been added.
 */
public class RedditListAdapter extends WearableListView.Adapter {
    private ArrayList<WearMainResponse> lst;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ProgressBar mPbLoading;

    // Provide a suitable constructor (depends on the kind of dataset)
    public RedditListAdapter(Context context, ProgressBar pbLoading) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        lst = new ArrayList<>();
        mPbLoading = pbLoading;
    }

    @Override
    public int getItemViewType(int position) {
        final WearMainResponse wmr = lst.get(position);
        // Rows with a null getI() are load-more rows (type 1); all others are feed rows (type 0).
        return wmr.getI() == null ? 1 : 0 ;
    }

    // Create new views for list items (invoked by the WearableListView's layout manager)
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 0
                ? new RedditWearViewHolder(mContext, mInflater.inflate(R.layout.activity_main_lst_item, null))
                : new LoadMoreWearViewHolder(mContext, mInflater.inflate(R.layout.activity_main_lst_load_more, null));
    }

    // Replace the contents of a list item. Instead of creating a new view, invoked by the WearableListView's layout manager
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        if (holder instanceof RedditWearViewHolder) {
            ((RedditWearViewHolder) holder).onBindViewHolder(lst.get(position), position);
        } else if (holder instanceof LoadMoreWearViewHolder) {
            ((LoadMoreWearViewHolder) holder).onBindViewHolder(lst.get(position), position, mPbLoading);
        }
    }

    // Return the size of the dataset (invoked by the WearableListView's layout manager)
    @Override
    public int getItemCount() {
        return lst.size();
    }

    // TODO함수명예쁘게
    public void Add(ArrayList<WearMainResponse> response) {
        // An empty page ("[]" from the phone) has no last item to page from: the list stays as it is.
        if (response.isEmpty()) {
            mPbLoading.setVisibility(View.GONE);
            return;
        }
        // The previous load-more row is removed so the new items follow the existing ones
        // directly.
        int countStart = lst.size();
        if (countStart > 0) {
            lst.remove(lst.size() - 1);
            notifyItemRemoved(countStart - 1);
            countStart--;
        }
        lst.addAll(response);
        WearMainResponse wmr = new WearMainResponse();
        wmr.setI(null);
        // The new load-more row carries the getI() of the last received item in its D field.
        wmr.setD(response.get(response.size()-1).getI());
        lst.add(wmr);
        int countEnd = lst.size();
        // Example: 4 items plus a load-more row and 3 new items, so the row at index 4 is removed,
        // countStart becomes 4, the size grows to 8, and 4 rows are inserted from index 4.
        notifyItemRangeInserted(countStart, countEnd - countStart);
        mPbLoading.setVisibility(View.GONE);
    }

    public void Clear() {
        // Also drops the load-more row, so the next Add starts from an empty list.
        lst.clear();
        notifyDataSetChanged();
    }
}
