/*
 * Reports a ScrollView's movement and touches to one listener. onScrollChanged passes the change
 * since the last position, and onTouchEvent reports the start and end of a gesture before normal
 * handling. No listener calls are made while none is set.
 */
package org.cylerix.dk.redfeed.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolling and touches to a ScrollListener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {
        void onTouchDown();

        void onTouchUp();

        void onScrolledBy(int dx, int dy);
    }

    private ScrollListener scrollListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The listener gets deltas, not positions: scrolling from top 100 to 130 gives dy 30,
            // and scrolling back gives -30.
            scrollListener.onScrolledBy(l - oldl, t - oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollListener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                scrollListener.onTouchDown();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                scrollListener.onTouchUp();
            }
        }
        return super.onTouchEvent(event);
    }
}
