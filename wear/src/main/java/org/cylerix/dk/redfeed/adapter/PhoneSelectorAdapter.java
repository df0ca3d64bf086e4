package org.cylerix.dk.redfeed.adapter;

import android.app.Activity;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.R;
import org.cylerix.dk.redfeed.adapter.viewholder.PhoneSelectorWearViewHolder;
import org.cylerix.dk.redfeed.data.WearMainResponse;

/**
 * Fixed four-row menu for one item; row order is the position each row's view holder receives.
 */
public class PhoneSelectorAdapter extends WearableListView.Adapter {
    private ArrayList<WearMainResponse> lst;
    private final Activity mContext;
    private final LayoutInflater mInflater;
    /**
     * The item the menu acts on, handed unchanged to every row, and possibly null.
     */
    WearMainResponse data;

    // Provide a suitable constructor (depends on the kind of dataset)
    public PhoneSelectorAdapter(Activity context, WearMainResponse data) {
        mContext = context;
        this.data = data;
        mInflater = LayoutInflater.from(context);
        lst = new ArrayList<>();

        WearMainResponse detailRow = new WearMainResponse();
        // setS holds a drawable resource id as a decimal string, not data from the item.
        detailRow.setS(String.valueOf(R.drawable.ic_subject));
        detailRow.setT(context.getResources().getString(R.string.detail));
        // Position 0; the rows below take positions 1 to 3 in the order added.
        lst.add(detailRow);

        WearMainResponse authorRow = new WearMainResponse();
        authorRow.setS(String.valueOf(R.drawable.ic_author));
        authorRow.setT(context.getResources().getString(R.string.author));
        lst.add(authorRow);

        WearMainResponse subredditRow = new WearMainResponse();
        subredditRow.setS(String.valueOf(R.drawable.ic_view_list));
        subredditRow.setT(context.getResources().getString(R.string.subreddit));
        lst.add(subredditRow);

        WearMainResponse browserRow = new WearMainResponse();
        browserRow.setS(String.valueOf(R.drawable.ic_open_in_browser));
        browserRow.setT(context.getResources().getString(R.string.browser));
        lst.add(browserRow);

        // The list is complete before any view is attached, so this only matters if the adapter is
        // already set.
        notifyDataSetChanged();
    }

    // Create new views for list items (invoked by the WearableListView's layout manager)
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhoneSelectorWearViewHolder(mContext, mInflater.inflate(R.layout.fragment_phone_selector_lst_item, null));
    }

    // Replace the contents of a list item. Instead of creating a new view, invoked by the WearableListView's layout manager
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        if (holder instanceof PhoneSelectorWearViewHolder) {
            // Menu row for this position; the item itself goes in as the third argument.
            ((PhoneSelectorWearViewHolder) holder).onBindViewHolder(lst.get(position), position, data);
        }
    }

    // Return the size of the dataset (invoked by the WearableListView's layout manager)
    @Override
    public int getItemCount() {
        return lst.size();
    }
}
