// Small replacement for the watch support library's DotsPageIndicator: one dot per column of the
// pager's current row, the current column's dot lit.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private GridViewPager pager;

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Radius, spacing and colours are fixed here (3 dp, 12 dp apart, white and grey); the library
     * takes them from attributes such as dotRadius and dotColor.
     */
    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setPager(GridViewPager pager) {
        this.pager = pager;
        pager.indicator = this;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int) (4 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pager == null || pager.adapter == null) return;
        int count = pager.adapter.getColumnCount(pager.row);
        float step = 4 * radius;
        float x = (getWidth() - (count - 1) * step) / 2;
        for (int k = 0; k < count; k++, x += step) {
            paint.setColor(k == pager.col ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
