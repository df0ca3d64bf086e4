// Small replacement for the showcase library's hint overlay: dims the window except the target view,
// shows the hint text and a dismiss button; tapping it calls the sequence's dismiss hook.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final View target;
    private final LinearLayout text;
    private final Rect hole = new Rect();

    MaterialShowcaseView(final MaterialShowcaseSequence sequence, View target, String content, String dismiss) {
        super(target.getContext());
        this.target = target;
        setWillNotDraw(false);
        setClickable(true);
        text = new LinearLayout(getContext());
        text.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        TextView contentView = new TextView(getContext());
        contentView.setText(content);
        contentView.setTextColor(Color.WHITE);
        text.addView(contentView);
        Button dismissButton = new Button(getContext());
        dismissButton.setText(dismiss);
        dismissButton.setOnClickListener(v -> sequence.onShowcaseDetached(this, true));
        text.addView(dismissButton);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int[] at = new int[2], own = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(own);
        hole.set(at[0] - own[0], at[1] - own[1], at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
        // The text goes to the half of the window the target is not in.
        ((LayoutParams) text.getLayoutParams()).gravity = hole.centerY() < (bottom - top) / 2 ? Gravity.BOTTOM : Gravity.TOP;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The stub cuts a plain rectangle around the target and shows it without any fade
        // animation; the library's default cut-out is a circle.
        canvas.clipRect(hole, Region.Op.DIFFERENCE);
        canvas.drawColor(0xCC000000);
        canvas.restore();
    }
}
