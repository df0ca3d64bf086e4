// Small replacement for the watch support library's CircledImageView: an image with a circular
// border whose colour can be set.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircledImageView(Context context) {
        this(context, null);
    }

    /**
     * The circle_color and circle_radius attributes are ignored here; the library reads them and
     * fills a circle behind the image.
     */
    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        border.setColor(Color.TRANSPARENT);
    }

    public void setCircleBorderColor(int color) {
        border.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = (Math.min(getWidth(), getHeight()) - border.getStrokeWidth()) / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, border);
    }
}
