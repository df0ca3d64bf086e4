/*
 * Lists filter entries in a RecyclerView, each with a label and a delete button. The label is the
 * filter type's name and the filter value, followed by the subreddit in parentheses when one is
 * set. The adapter owns its list: setFilters replaces its contents, addFilter appends, and the
 * delete button removes an entry in place. getFilters returns the live list, so a caller reading
 * it later sees every change made here.
 */
package org.cylerix.dk.redfeed.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.data.FilterData;
import org.cylerix.dk.redfeed.free.R;

public class FilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class FilterRowHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public TextView text;
        public ImageButton deleteButton;

        public FilterRowHolder(View view) {
            super(view);

            rowView = view;
            text = (TextView) view.findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title);
            deleteButton = (ImageButton)view.findViewById(R.id.cell_drawer_multis_right_ib_delete);
        }
    }

    /**
     * Live backing list, changed in place and never reassigned in the shown code, so a reference
     * from getFilters stays current.
     */
    ArrayList<FilterData> filters = new ArrayList<>();
    AppCompatActivity activity;

    public FilterListAdapter(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.cell_drawer_multis_right, parent, false);
        return new FilterRowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final FilterRowHolder filterHolder = (FilterRowHolder)holder;
        final FilterData filterData = filters.get(position);

        // A type name T, filter F and subreddit S give "T F (S)"; a null or empty subreddit gives
        // "T F".
        if(filterData.subreddit != null && !filterData.subreddit.equals("")) {
            filterHolder.text.setText(filterData.filterType.name + " " + filterData.filter + " (" + filterData.subreddit + ")");
        }
        else {
            filterHolder.text.setText(filterData.filterType.name + " " + filterData.filter);
        }

        filterHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, because earlier removals shift the
                // rows. indexOf uses equals, so with equal duplicates the first one is removed. A
                // second tap on a row being removed finds it no more and does nothing.
                int rm = filters.indexOf(filterData);
                if (rm == -1)
                    return;
                filters.remove(rm);
                // Notifying with the index found at click time keeps later positions and the
                // removal animation in step with the list.
                notifyItemRemoved(rm);
            }
        });

    }

    @Override
    public int getItemCount() {
        if(filters == null)
            return 0;
        return filters.size();
    }

    public void setFilters(ArrayList<FilterData> immutableFilters) {
        // Clears and refills instead of assigning a new list, so the object handed out by
        // getFilters remains the backing list. The caller's list is copied element by element and
        // is not kept.
        filters.clear();
        filters.addAll(immutableFilters);
        notifyDataSetChanged();
    }

    public ArrayList<FilterData> getFilters() {
        return filters;
    }

    public boolean addFilter(FilterData data) {
        filters.add(data);
        // The new entry is always last, at index size-1, and the method always returns true.
        notifyItemInserted(filters.size()-1);
        return true;
    }
}
