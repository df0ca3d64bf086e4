/*
 * Replaces a run of text with the same text drawn over a rounded, bordered box in fixed colours.
 * The constructors turn resource ids or raw values into colours once and also read the screen
 * density. getSize reports the text's normal width and font metrics, so layout treats the span
 * like plain text. draw then paints the background, the border and the text within that same
 * width.
 */
package org.cylerix.dk.redfeed.customwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text in a box with a background, a border and its own text colour.
 */
public class ColoredBoxSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int borderColor;
    private final int textColor;
    private final float density;

    /** The three colours are colour resource ids. */
    public ColoredBoxSpan(Context context, int backgroundRes, int borderRes, int textRes) {
        this(context, backgroundRes, borderRes, textRes, false);
    }

    /** isColorValue: the three colours are colour values, else colour resource ids. */
    public ColoredBoxSpan(Context context, int background, int border, int text, boolean isColorValue) {
        // Resource lookups happen only here, so the ids must be valid for this context's
        // resources; draw never touches resources.
        backgroundColor = isColorValue ? background : context.getResources().getColor(background);
        borderColor = isColorValue ? border : context.getResources().getColor(border);
        textColor = isColorValue ? text : context.getResources().getColor(text);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Copying the paint's own metrics keeps the line height unchanged, because the box is
            // drawn only from ascent to descent.
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        // The border stroke is one density unit wide and centred on the box edge. Insetting by
        // half keeps it inside the measured width: at density 2 the left border covers x to x+2.
        float half = density / 2;
        RectF box = new RectF(x + half, y + paint.ascent(), x + width - half, y + paint.descent());
        // The paint is shared with the surrounding text, so its colour, style and stroke width are
        // saved here and restored after drawing.
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(box, 2 * density, 2 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(borderColor);
        canvas.drawRoundRect(box, 2 * density, 2 * density, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);

        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }
}
