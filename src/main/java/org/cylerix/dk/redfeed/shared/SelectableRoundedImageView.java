/*
 * Any bitmap passed to setImageBitmap is wrapped in a drawable that paints it through a
 * BitmapShader as a rounded rectangle, with the corner radius fixed at construction. Each draw
 * recomputes the shader matrix so the bitmap fills whatever bounds the drawable has; drawables set
 * by other means are shown unrounded.
 */
package org.cylerix.dk.redfeed.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmaps with rounded corners. The drawable keeps the source bitmap
 * (getSourceBitmap()), so ImageViewRecycler can recycle it.
 */
public class SelectableRoundedImageView extends ImageView {

    private final float radius;

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels, e.g. 8 px on a density-2 screen.
        radius = 4 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap clears the image rather than building a drawable around null.
        setImageDrawable(bitmap == null ? null : new RoundedCornerDrawable(bitmap, radius));
    }

    public static class RoundedCornerDrawable extends Drawable {

        private final Bitmap bitmap;
        private final float radius;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final BitmapShader shader;

        public RoundedCornerDrawable(Bitmap bitmap, float radius) {
            this.bitmap = bitmap;
            this.radius = radius;
            // CLAMP stretches edge pixels wherever the drawn area exceeds the shader's mapped
            // bitmap.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        public Bitmap getSourceBitmap() {
            return bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            Matrix matrix = new Matrix();
            // FILL scales each axis separately, so aspect ratio is not kept: a 100x50 bitmap in
            // 200x200 bounds scales 2x and 4x.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmap.getHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            // Redraws so the changed paint shows; setColorFilter does the same.
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Rounded corners leave transparent pixels, so the drawable never reports itself
            // opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
