// Small replacement for the watch support library's WearableListView: a vertical RecyclerView that
// tells item views implementing OnCenterProximityListener whether they are the one nearest its centre;
// in greedy touch mode a drag of the list is kept from its parents.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView {
    private boolean greedyTouchMode;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is a plain vertical list that never snaps an item to the centre after a scroll, as
        // the library's list does.
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setGreedyTouchMode(boolean greedy) {
        greedyTouchMode = greedy;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (greedyTouchMode && state == SCROLL_STATE_DRAGGING && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        markCentre(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        markCentre(false);
    }

    private void markCentre(boolean animate) {
        View nearest = null;
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (nearest == null || distanceToCentre(child) < distanceToCentre(nearest)) nearest = child;
        }
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (!(child instanceof OnCenterProximityListener)) continue;
            if (child == nearest) ((OnCenterProximityListener) child).onCenterPosition(animate);
            else ((OnCenterProximityListener) child).onNonCenterPosition(animate);
        }
    }

    private int distanceToCentre(View child) {
        return Math.abs((child.getTop() + child.getBottom()) / 2 - getHeight() / 2);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
