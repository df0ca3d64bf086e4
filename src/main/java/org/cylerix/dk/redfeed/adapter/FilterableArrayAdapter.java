/*
 * Adapts a plain list for ListView-style widgets and shows each item as text. The text view is
 * either the whole inflated layout or a child found by a field id. The data methods change the
 * list without notifying observers, so callers refresh the view themselves or run the filter. The
 * Filter from getFilter passes the whole list through unchanged. It then calls
 * notifyDataSetChanged, or notifyDataSetInvalidated when the list is empty.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Positions index straight into this list; the filter also hands it out as its result.
     */
    ArrayList<T> items = new ArrayList<T>();
    private final LayoutInflater inflater;
    /**
     * 0 means the inflated layout itself is the TextView; any other value is looked up inside it.
     */
    private final int fieldId;
    private final int resourceId;
    private FilterableArrayAdapter<T>.ListFilter filter;

    public FilterableArrayAdapter(Context context, int resource, int textViewResourceId) {
        this.inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.resourceId = resource;
        this.fieldId = textViewResourceId;
    }

    // Data

    public void clear() {
        // None of the data methods notify observers, so the list view refreshes only when the
        // caller triggers it.
        items.clear();
    }

    public void add(T item) {
        items.add(item);
    }

    public void remove(T item) {
        items.remove(item);
    }

    public void addAll(Collection<? extends T> newItems) {
        items.addAll(newItems);
    }

    // Adapter

    public int getCount() {

        return items.size();
    }

    public T getItem(int position) {

        return items.get(position);
    }

    public long getItemId(int position) {

        // The id is just the position, so ids change whenever items are inserted or removed before
        // it.
        return position;
    }

    private View buildView(int position, View convertView, ViewGroup parent, int resource) {

        View view;
        TextView text;
        // Inflates only when there is no recycled view to reuse.
        if(convertView == null) {
            view = this.inflater.inflate(resource, parent, false);
        }
        else
            view = convertView;

        // A layout or child that is not a TextView fails the cast, which is rethrown as
        // IllegalStateException with the cast error as its cause.
        try {
            //  If no custom field is assigned, assume the whole resource is a
            //  TextView
            if (fieldId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(fieldId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }
        final T item = getItem(position);
        // CharSequence items are set directly so any spans they carry are kept; other items are
        // shown through toString.
        if (item instanceof CharSequence) {

            text.setText((CharSequence)item);
        } else {
            text.setText(item.toString());
        }
        return view;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return this.buildView(position, convertView, parent, resourceId);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if(filter == null)
            filter = new ListFilter();
        return filter;
    }

    private class ListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // The prefix is ignored: the result is the live list and its current size. The Android
            // Filter runs this on its worker thread.
            results.count = items.size();
            results.values = items;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Now we have to inform the adapter about the new list filtered
            if (results.count > 0) {
                // The list has now changed
                notifyDataSetChanged();
            } else {
                // An empty result invalidates the data set instead of just reporting a change.
                notifyDataSetInvalidated();
            }
        }

    }



}
