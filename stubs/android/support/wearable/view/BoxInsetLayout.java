// Small replacement for the watch support library's BoxInsetLayout: on a round screen its children
// are kept inside the square that fits the circle.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout {
    public BoxInsetLayout(Context context) {
        super(context);
    }

    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pads the whole layout; the library boxes only children marked with layout_box.
        if (getResources().getConfiguration().isScreenRound()) {
            int inset = (int) (MeasureSpec.getSize(widthMeasureSpec) * (1 - Math.sqrt(0.5)) / 2);
            setPadding(inset, inset, inset, inset);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
