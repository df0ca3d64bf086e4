/*
 * Callbacks a row uses to report a click, let the owner finish binding the row, and report an
 * enabled flag.
 */
package org.cylerix.dk.redfeed.adapter.comment;

import android.support.v7.widget.RecyclerView;

public interface RowActionListener {
    public void onRowClick(RecyclerView.ViewHolder fromViewHolder, Object usingObject);
    public void bindRow(RecyclerView.ViewHolder toViewHolder, Object usingObject);
    public boolean isEnabled();
}
