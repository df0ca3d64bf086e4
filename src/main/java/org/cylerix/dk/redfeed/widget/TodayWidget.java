/*
 * Home-screen widget provider that shows a scrolling feed list served by NewsViewsService and
 * routes button and row taps back to itself as broadcasts. updateWidget builds the views for one
 * widget id; onUpdate, height changes and left/right navigation all call it. Actions are built
 * from "widgetId", the widget id and a suffix, and onReceive dispatches on that suffix with
 * endsWith. Shared state lives in the "org.cylerix.contentdata" preferences: "newsdata" holds the
 * cached feed JSON, and per-widget keys hold the height mode and the current content id.
 */
package org.cylerix.dk.redfeed.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.cylerix.dk.redfeed.ContentDetailActivity;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

public class TodayWidget extends AppWidgetProvider {

    public final static String BUNDLE_EXTRA = "today_widget_bundle_extra";
    public final static String WIDGET_ID_EXTRA = "today_widget_bundle_extra_widget_id";
    /**
     * Per-widget keys and actions are this prefix plus the id. For example, id 7 gives the action
     * "widgetId7iRefresh" and the key "widgetId7HeightLowerThanTwo".
     */
    public final static String WIDGET_ID_PREFIX = "widgetId";//+id

    public TodayWidget() {}

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.today_widget);
        rvs.setViewVisibility(R.id.today_widget_lst_feed, View.VISIBLE);
        rvs.setViewVisibility(R.id.today_widget_ll_line_feed, View.GONE);

        Intent intent = new Intent(context, TodayWidget.class);
        // Pending intents that differ only in extras compare equal. A distinct action per widget
        // id keeps the request-code-0 broadcasts of different widgets apart, and
        // FLAG_UPDATE_CURRENT refreshes their extras.
        intent.setAction(WIDGET_ID_PREFIX + appWidgetId + "iRefresh");
        intent.putExtra(BUNDLE_EXTRA, WIDGET_ID_PREFIX + appWidgetId + "iRefresh");
        intent.putExtra(WIDGET_ID_EXTRA, appWidgetId);
        rvs.setOnClickPendingIntent(R.id.today_widget_ib_refresh, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent feedIntent = new Intent(context, NewsViewsService.class);
        feedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting the data to the intent's own URI form makes each widget id's service intent
        // distinct, so the system does not reuse one factory for every widget.
        feedIntent.setData(Uri.parse(feedIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // The two-argument setRemoteAdapter exists only from Ice Cream Sandwich onward; older
        // releases need the widget id overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rvs.setRemoteAdapter(R.id.today_widget_lst_feed, feedIntent);
        } else {
            rvs.setRemoteAdapter(appWidgetId, R.id.today_widget_lst_feed, feedIntent);
        }
        // Tells the list's factory to reload its data for this widget.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.today_widget_lst_feed);

        Intent clickIntentTemplate = new Intent(context, TodayWidget.class);
        // Row taps fire this template with each row's fill-in extras merged in. Its "iOpen" suffix
        // routes them to the open branch of onReceive.
        clickIntentTemplate.setAction(WIDGET_ID_PREFIX + appWidgetId + "iOpen");
        PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        rvs.setPendingIntentTemplate(R.id.today_widget_lst_feed, clickPendingIntentTemplate);

        appWidgetManager.updateAppWidget(appWidgetId, rvs);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences("org.cylerix.contentdata" , Context.MODE_MULTI_PROCESS);
        String dataString = prefs.getString("newsdata", null);

        // A sync is requested only when no cached feed exists; the widgets are redrawn either way.
        if(dataString == null) {
            Defaults.requestSync(null);
        }

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onDisabled(Context context) {}

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Divides by densityDpi/160. For example, at 480 dpi the factor is 3.0, so a maxHeight of
        // 300 becomes 100, which falls at or below the 110 threshold.
        float screenDensity = context.getResources().getDisplayMetrics().densityDpi / 160f;
        float maxHeightF = maxHeight / screenDensity;

        SharedPreferences prefs = context.getSharedPreferences("org.cylerix.contentdata" , Context.MODE_MULTI_PROCESS);

        String sharedPrefKeyHeightLowerThanTwo = WIDGET_ID_PREFIX + appWidgetId + "HeightLowerThanTwo";
        boolean heightLowerThanTwo = prefs.getBoolean(sharedPrefKeyHeightLowerThanTwo, false);
        boolean doUpdate = false;

        // The stored flag flips only when the height crosses 110. A redraw therefore happens once
        // per crossing, not on every options change.
        if(maxHeightF <= 110 && heightLowerThanTwo == false) {
            heightLowerThanTwo = true;
            doUpdate = true;
        } else if(maxHeightF > 110 && heightLowerThanTwo == true){
            heightLowerThanTwo = false;
            doUpdate = true;
        }

        if(doUpdate == true) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(sharedPrefKeyHeightLowerThanTwo, heightLowerThanTwo);
            editor.apply();
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first handles the standard widget broadcasts, such as update and
        // options-changed.
        super.onReceive(context, intent);

        Bundle extras = intent.getExtras();
        // Broadcasts without extras end here.
        if(extras != null) {
            String action = intent.getAction();
            String newId = null;

            // Left and right taps carry the next content id in an extra whose key is the bundle
            // key plus "leftIntent" or "rightIntent".
            if(action.endsWith("actionLeft")) {
                newId = extras.getString(BUNDLE_EXTRA + "leftIntent");
            } else if(action.endsWith("actionRight")) {
                newId = extras.getString(BUNDLE_EXTRA + "rightIntent");
            } else if(action.endsWith("iRefresh")) {
                // Refresh only requests a sync and returns.
                Defaults.requestSync(null);
                return;
            } else if(action.endsWith("iOpen")) {
                // A missing index reads as 0. Index -1 takes the second-to-last cached item's id
                // and passes it to requestSync. For example, with 25 cached items, the item at
                // index 23 is used. With fewer than two items, nothing happens.
                int index = extras.getInt(BUNDLE_EXTRA, 0);
                if(index == -1) {
                    int appWidgetId = extras.getInt(WIDGET_ID_EXTRA);
                    SharedPreferences prefsNew = context.getSharedPreferences("org.cylerix.contentdata" , Context.MODE_MULTI_PROCESS);
                    Gson gson = new Gson();
                    String output = prefsNew.getString("newsdata", null);

                    if(output != null) {
                        Type type = new TypeToken<List<CommonData>>(){}.getType();
                        List<CommonData> dataList = gson.fromJson(output, type);
                        if(dataList != null && dataList.size() >= 2) {
                            CommonData data = dataList.get(dataList.size() - 2);
                            Defaults.requestSync(data.id);
                        }
                    }

                    return;
                }

                // Any other index opens the detail screen, copying the permalink, thumbnail and
                // full-name extras from the row tap.
                Intent detailIntent = new Intent(context, ContentDetailActivity.class);
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detailIntent.putExtra("content_detail_permalink_extra", extras.getString("content_detail_permalink_extra"));
                detailIntent.putExtra("content_detail_thumb_extra", extras.getString("content_detail_thumb_extra"));
                detailIntent.putExtra("content_detail_full_name", extras.getString("content_detail_full_name"));
                context.startActivity(detailIntent);
                return;
            }

            // A non-empty new id is saved as this widget's current content id before the widget is
            // redrawn.
            if(newId != null && newId.compareTo("") != 0) {
                int appWidgetId = extras.getInt(WIDGET_ID_EXTRA);
                SharedPreferences prefs = context.getSharedPreferences("org.cylerix.contentdata" , Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(WIDGET_ID_PREFIX + appWidgetId + "CurrentContentId", newId);
                editor.apply();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
