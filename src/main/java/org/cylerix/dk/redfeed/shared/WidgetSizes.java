/*
 * Works out an app widget's current size in pixels and stores it in static fields, which callers
 * read after loadSizes. The size comes from the widget's options bundle when it holds a non-zero
 * min width, otherwise from the provider info's minimum size. It is then converted from dp to
 * pixels and chosen by orientation.
 */
package org.cylerix.dk.redfeed.shared;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.widget.TodayWidget;

public class WidgetSizes
{
    /**
     * Set by loadSizes only when the options bundle is used; other paths keep its previous value.
     */
    public static boolean isKeyguard;
    public static int widthPx;
    public static int heightPx;

    public static void loadSizes(Context context, int widgetId)
    {
        boolean portrait = context.getResources().getBoolean(R.bool.isPort);
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context.getApplicationContext()).
                getAppWidgetInfo(widgetId);
        int minWidth = 0;
        int maxWidth = 0;
        int minHeight = 0;
        int maxHeight = 0;
        if (info != null)
        {
            minWidth = info.minWidth;
            minHeight = info.minHeight;
            maxWidth = info.minWidth;
            maxHeight = info.minHeight;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.getAppWidgetIds(new ComponentName(context, TodayWidget.class));
        Bundle opts = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            opts = manager.getAppWidgetOptions(widgetId);
        }
        // A missing or zero min width means the host gave no size, so the provider info values are
        // used.
        if (opts != null && opts.getInt("appWidgetMinWidth") > 0)
        {
            minWidth = opts.getInt("appWidgetMinWidth");
            maxWidth = opts.getInt("appWidgetMaxWidth");
            minHeight = opts.getInt("appWidgetMinHeight");
            maxHeight = opts.getInt("appWidgetMaxHeight");
            isKeyguard = opts.getInt("appWidgetCategory", -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }
        else if (info != null)
        {
            minWidth = info.minWidth;
            minHeight = info.minHeight;
            maxWidth = info.minWidth;
            maxHeight = info.minHeight;
        }

        // Portrait: min width and max height, scaled to device pixels.
        float factor = context.getResources().getDisplayMetrics().density;
        // density converts dp to pixels, e.g. 250 dp at density 2.0 gives 500 px; the cast
        // truncates.
        widthPx = (int)(minWidth * factor);
        heightPx = (int)(maxHeight * factor);

        // Landscape takes max width and min height, scaled the same way.
        if (!portrait)
        {
            widthPx = (int)(maxWidth * factor);
            heightPx = (int)(minHeight * factor);
        }
    }
}
