/*
 * Decodes image files into bitmaps reduced toward a requested size, either directly or on a
 * background task that returns the result through a callback, and judges whether a color is light.
 * decodeSampled picks a power-of-two sample factor from the image bounds, then loadScaled shrinks
 * the result further with a matrix if needed. A width or height of -1 leaves that side
 * unconstrained. Failures give null instead of throwing.
 */
package org.cylerix.dk.redfeed.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;

public class BitmapLoader
{
    public interface BitmapCallback
    {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Decodes in two passes: with inJustDecodeBounds the first pass only fills outWidth and
     * outHeight, and the second decodes pixels at the chosen inSampleSize. Any exception leaves
     * the result null.
     */
    private static Bitmap decodeSampled(File img, int requestedWidth, int requestedHeight)
    {
        Bitmap sampled = null;
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(img), null, options);

            // Calculate inSampleSize
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            int sampleSize = 1;
            // Doubles the sample size while one more halving would still meet the request, so the
            // decoded side stays at or above it; e.g. a height of 3000 requested at 500 goes 1, 2,
            // 4, giving 750.
            if (requestedWidth == -1)
            {
                while (imageHeight / sampleSize / 2 >= requestedHeight)
                    sampleSize *= 2;
            }
            else if (requestedHeight == -1)
            {
                while (imageWidth / sampleSize / 2 >= requestedWidth)
                    sampleSize *= 2;
            }
            else
            {
                // With both sides given, the loop stops as soon as either side would fall below
                // its target.
                while (imageWidth / sampleSize / 2 >= requestedWidth && imageHeight / sampleSize / 2 >= requestedHeight)
                    sampleSize *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            sampled = BitmapFactory.decodeStream(new FileInputStream(img), null, decodeOptions);
        }
        catch (Exception e)
        {}
        return sampled;
    }

    public static void loadAsync(File img, final int width, final int height, BitmapCallback callback)
    {
        // doInBackground runs loadScaled off the main thread, and onPostExecute passes the result,
        // possibly null, to the callback on the main thread. The captured img is used, not the
        // execute arguments.
        new AsyncTask<File, Void, Bitmap>()
        {
            protected Bitmap decode(File... params)
            {
                return loadScaled(img, width, height);
            }
            
            protected void deliver(Bitmap bitmap ) 
            {
            	super.onPostExecute(bitmap);
            	callback.onLoaded(bitmap);
            }
            
            protected void onPostExecute(Bitmap bitmap) 
            {
            	deliver(bitmap);
            }

            @Override
            protected Bitmap doInBackground(File... params)
            {
                return decode(params);
            }
        }.execute(img);
    }

    public static Bitmap loadScaled(File img, int width, int height)
    {
        Bitmap bm;
        try
        {
            Bitmap sampled = decodeSampled(img, width, height);
            if(sampled == null) return sampled;
            int w = sampled.getWidth();
            int h = sampled.getHeight();
            float factor;
            if (width == -1)
                factor = (float) height / h;
            else if (height == -1)
                factor = (float) width / w;
            else
                factor = Math.max((float) width / w, (float) height / h);

            // Only shrinks; a sampled bitmap already no larger than the target is returned as is.
            if (factor < 1f)
            {
                Matrix matrix = new Matrix();
                matrix.postScale(factor, factor);
                bm = Bitmap.createBitmap(sampled, 0, 0, w, h, matrix, false);
                sampled.recycle();
            }
            else
                bm = sampled;
        }
        catch (OutOfMemoryError ex)
        {
            bm = null;
        }
        catch (Exception ex)
        {
            bm = null;
        }
        return bm;
    }

    /**
     * Reads color as ARGB and compares a weighted brightness of red, green and blue, with green
     * weighted most, against 128.
     */
    public static boolean isLight(int color)
    {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        return 0.2126f * red + 0.7152f * green + 0.0722f * blue >= 128;
    }
}
