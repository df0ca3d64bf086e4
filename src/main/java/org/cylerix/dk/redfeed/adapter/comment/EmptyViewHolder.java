/*
 * Holds an empty row view for a RecyclerView, adding nothing beyond the base view holder.
 */
package org.cylerix.dk.redfeed.adapter.comment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View emptyView) {
        super(emptyView);
    }
}
