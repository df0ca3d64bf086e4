/*
 * Finds adapter positions of the first and last visible or fully visible children of a
 * RecyclerView by measuring each laid-out child against the padded viewport along the layout
 * manager's scroll axis. The four find methods differ only in the scan direction and visibility
 * mode they pass to findOneVisibleChild, and each returns -1 when no child qualifies.
 */
package org.cylerix.dk.redfeed.shared;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An interaction layer around OrientationHelper to get first and last visible and completely visible positions
 */
public class  RecyclerViewPositions {
    /**
     * Captured once in the constructor, so a layout manager set on the recycler later is not seen
     * here.
     */
    final RecyclerView.LayoutManager layoutManager;
    final RecyclerView recyclerView;

    /**
     * Package-private; outside the package, instances come from create, which rejects a null
     * recycler.
     */
    RecyclerViewPositions(RecyclerView recycler) {
        this.recyclerView = recycler;
        layoutManager = recycler.getLayoutManager();
    }

    public static RecyclerViewPositions create(RecyclerView recycler) {
        if (recycler == null) {
            throw new NullPointerException("Recycler View is null");
        }
        return new RecyclerViewPositions(recycler);
    }

    /**
     * Returns 0 when the recycler had no layout manager at construction.
     */
    public int getItemCount() {
        return (layoutManager == null) ?
                0 : layoutManager.getItemCount();
    }

    /**
     * Scans children from index 0 upward and returns the first that overlaps the viewport at all,
     * even by one pixel.
     */
    public int findFirstVisiblePosition() {
        final View child = findOneVisibleChild(0, layoutManager.getChildCount(), false, true);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    /**
     * Scans upward and accepts only a child lying fully inside the padded viewport; partial
     * children are skipped, not kept as a fallback.
     */
    public int findFirstCompletelyVisiblePosition() {
        final View child = findOneVisibleChild(0, layoutManager.getChildCount(), true, false);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    public int findLastVisiblePosition() {
        // Scans from the last child index down to 0; a toIndex of -1 makes the loop stop right
        // after index 0.
        View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, false, true);
        return child != null ? recyclerView.getChildAdapterPosition(child) : -1;
    }

    public int findLastCompletelyVisiblePosition() {
        View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, true, false);
        return child != null ? recyclerView.getChildAdapterPosition(child) : -1;
    }



    /**
     * Walks the children from fromIndex towards toIndex and returns the first visible
     * (or completely visible) one, falling back to the first partially visible one if accepted.
     */
    View findOneVisibleChild(int fromIndex, int toIndex, boolean completelyVisible,
                             boolean acceptPartiallyVisible) {
        OrientationHelper helper;
        // Measures along the scroll axis: vertical if the manager scrolls vertically, otherwise
        // horizontal.
        if (layoutManager.canScrollVertically()) {
            helper = OrientationHelper.createVerticalHelper(layoutManager);
        } else {
            helper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        final int start = helper.getStartAfterPadding();
        final int end = helper.getEndAfterPadding();
        // Step direction follows the order of the bounds, so one loop serves both forward and
        // backward scans.
        final int next = toIndex > fromIndex ? 1 : -1;
        View partiallyVisible = null;
        for (int i = fromIndex; i != toIndex; i += next) {
            final View child = layoutManager.getChildAt(i);
            final int childStart = helper.getDecoratedStart(child);
            final int childEnd = helper.getDecoratedEnd(child);
            // Overlap test: with start 0 and end 1000, a child spanning 950 to 1100 passes, while
            // one spanning 1000 to 1200 does not.
            if (childStart < end && childEnd > start) {
                if (completelyVisible) {
                    // The child spanning 950 to 1100 fails this test and can only become the
                    // fallback.
                    if (childStart >= start && childEnd <= end) {
                        return child;
                    } else if (acceptPartiallyVisible && partiallyVisible == null) {
                        partiallyVisible = child;
                    }
                } else {
                    return child;
                }
            }
        }
        // Null unless a partial child was recorded, which needs completelyVisible and
        // acceptPartiallyVisible both true.
        return partiallyVisible;
    }

}
