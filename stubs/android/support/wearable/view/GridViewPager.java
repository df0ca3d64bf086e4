// Small replacement for the watch support library's GridViewPager: shows one page of its adapter's
// grid; a sideways swipe moves between columns, an up or down swipe between rows (to column 0).
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    FragmentGridPagerAdapter adapter;
    int row, col;
    DotsPageIndicator indicator;
    private final GestureDetector swipe;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (adapter == null) return false;
                // A fling swaps the page at once, whereas the library's pager follows the finger
                // and animates the move.
                if (Math.abs(velocityX) > Math.abs(velocityY)) show(row, col + (velocityX < 0 ? 1 : -1));
                else show(row + (velocityY < 0 ? 1 : -1), 0);
                return true;
            }
        });
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        show(0, 0);
    }

    private void show(int newRow, int newCol) {
        if (newRow < 0 || newRow >= adapter.getRowCount() || newCol < 0 || newCol >= adapter.getColumnCount(newRow)) return;
        row = newRow;
        col = newCol;
        adapter.show(getId(), row, col);
        if (indicator != null) indicator.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        swipe.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down event already went through onInterceptTouchEvent.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) swipe.onTouchEvent(event);
        return true;
    }
}
