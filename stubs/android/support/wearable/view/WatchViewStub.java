// Small replacement for the watch support library's WatchViewStub: when attached, inflates the layout
// given by its rectLayout or roundLayout attribute (by the screen's shape) and tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    private int rectLayout, roundLayout;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int k = 0; attrs != null && k < attrs.getAttributeCount(); k++) {
            if ("rectLayout".equals(attrs.getAttributeName(k))) rectLayout = attrs.getAttributeResourceValue(k, 0);
            else if ("roundLayout".equals(attrs.getAttributeName(k))) roundLayout = attrs.getAttributeResourceValue(k, 0);
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() > 0) return;
        // The screen shape comes from the configuration here; the library's stub takes it from the
        // window insets it is given.
        LayoutInflater.from(getContext()).inflate(getResources().getConfiguration().isScreenRound() ? roundLayout : rectLayout, this);
        if (listener != null) listener.onLayoutInflated(this);
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
