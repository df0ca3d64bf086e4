/*
 * Prefixes a bullet and a space to the segment that begins at the stored start position; every
 * other segment is measured and drawn as is.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class BulletedSpan extends ReplacementSpan { 

    private final int mStart;

    public BulletedSpan(int mStart) {
        this.mStart = mStart;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int width = 0;
        if (start == this.mStart) {
            CharSequence regularText = text.subSequence(start, end);
            // The prefix adds two characters, so the length is the segment length plus 2; draw
            // builds the same string, which keeps the drawn text inside the reserved width.
            width = (int) paint.measureText("\u2022" + " " + regularText, 0, regularText.length()+2);
        } else {
            width = (int) paint.measureText(text, start, end);
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, 
            float x, int top, int y, int bottom, Paint paint) {
        if (this.mStart == start) {
            CharSequence regularText = text.subSequence(start, end);
            canvas.drawText("\u2022" + " " + regularText, 0, regularText.length()+2, x, y, paint); 
        } else {
            canvas.drawText(text, start, end, x, y, paint);
        }
    }
}
