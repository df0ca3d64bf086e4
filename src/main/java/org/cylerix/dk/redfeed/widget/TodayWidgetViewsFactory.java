/*
 * Supplies the rows of the widget's list view from the feed rows that FeedSyncAdapter stores as
 * JSON under "newsdata". loadData parses that JSON and prepares the image loader settings,
 * buildRows groups the items into rows of one or two, and getViewAt renders each row into one
 * shared two-slot layout. Thumbnails are read from the image loader's disk cache, and a missing
 * one is downloaded. When a download finishes, the listener schedules a data-change notice; the
 * host then calls onDataSetChanged, which reloads the data so rows redraw with the now-cached
 * files.
 */
package org.cylerix.dk.redfeed.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.NewsViewData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.BitmapLoader;
import org.cylerix.dk.redfeed.shared.DirectoryDiskCache;
import org.cylerix.dk.redfeed.shared.ImageLoaderHolder;
import org.cylerix.dk.redfeed.shared.RunnableDelayHandler;
import org.cylerix.dk.redfeed.shared.WidgetSizes;

public class TodayWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * Holds one entry per list row, each with one or two feed items. getCount and getViewAt index
     * into it by position.
     */
    private List<NewsViewData<CommonData>> rows;
    private Context context = null;
    /**
     * Parsed feed rows in stored order, ending with the marker row whose id is null. It is null
     * when nothing is stored.
     */
    List<CommonData> newsData = new ArrayList<CommonData>();
    /**
     * The delay passed to updater after each finished image download, read from a resource in the
     * constructor.
     */
    private int refreshInterval = 0;
    /**
     * When run, it notifies every placed TodayWidget that its feed list data changed, which leads
     * the host to call onDataSetChanged.
     */
    RunnableDelayHandler updater = new RunnableDelayHandler(new Runnable() {
        @Override
        public void run() {
            AppWidgetManager mgr = AppWidgetManager.getInstance(TodayWidgetViewsFactory.this.getContext());
            ComponentName widget = new ComponentName(TodayWidgetViewsFactory.this.getContext(), TodayWidget.class);
            int[] appWidgetIds = mgr.getAppWidgetIds(widget);
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.today_widget_lst_feed);
        }
    });

    private int appWidgetId;

    private DisplayImageOptions displayOptions;
    private ImageLoaderConfiguration loaderConfig;
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Only a successful download schedules a refresh. Failures and cancellations leave the
            // placeholder image on screen.
            if (loadedImage != null) {
                TodayWidgetViewsFactory.this.updater.postWithDelay(TodayWidgetViewsFactory.this.refreshInterval);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };


    public TodayWidgetViewsFactory(Context context, Intent intent)
    {
        this.context = context;
        // Falls back to 0 when the intent carries no widget id.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        this.refreshInterval = context.getResources().getInteger(R.integer.today_widget_refresh_interval);
        // Loading here means getCount already has rows before the first onDataSetChanged.
        loadData();
    }

    public Context getContext() {
        return context;
    }

    public void loadData()
    {
        SharedPreferences preferences = context.getSharedPreferences(
            "org.cylerix.contentdata",
            Context.MODE_MULTI_PROCESS);

        String content = preferences.getString("newsdata","");
        Gson gson = new Gson();
        try {

            // An empty stored string gives null here, which buildRows treats as no rows.
            this.newsData = gson.fromJson(content, new TypeToken<List<CommonData>>() {}.getType());

        }
        catch (Exception e)
        {
            // Unreadable JSON is wiped from the store and replaced with an empty list.
            preferences.edit().putString("newsdata","").commit();
            this.newsData = new ArrayList<CommonData>();
        }
        //This will generate the list view.
        buildRows();

        //Pre set up image loader.
        File appCacheDir = StorageUtils.getCacheDirectory(context);
        // Thumbnails live in a "widget" folder under the app cache directory, created on first
        // use.
        File cacheDir = new File(appCacheDir.getAbsolutePath() ,"widget");

        if (!cacheDir.exists())
            cacheDir.mkdir();


        // Images are cached on disk only. getViewAt reads those files straight from the disk cache
        // and scales them itself.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_no_image)
                .showImageForEmptyUri(R.drawable.ic_no_image)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(250))
                .build();

        // This configuration takes effect only if the shared loader is not yet initialized when
        // getViewAt first runs. Configurations built on later loads are not applied.
        loaderConfig = new ImageLoaderConfiguration.Builder(context)
                .diskCache(new DirectoryDiskCache(cacheDir))
                .diskCacheFileCount(300)
                .defaultDisplayImageOptions(displayOptions)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
    }


    /**
     * Rows alternate between one item and two, and the marker always stands alone. For items A to
     * E followed by marker M, the rows are [A], [B,C], [D], [E], [M]. At E the state is odd, but
     * the next item is the marker, so E's row is closed early and M gets a row of its own.
     */
    public void buildRows()
    {
        this.rows = new ArrayList<NewsViewData<CommonData>>();

        if (this.newsData != null) {
            // Refreshes the sizes for this widget before rows are built. getViewAt reads
            // WidgetSizes.widthPx when scaling images in single-item rows.
            WidgetSizes.loadSizes(context, appWidgetId);
            //Every second row holds two items
            int rowstate = 0;


            for (int i = 0; i < newsData.size(); i++) {
                NewsViewData<CommonData> row = new NewsViewData<CommonData>();

                //Finished loading. Add paginate button
                if (newsData.get(i).id == null) {
                    row.lstContent.add(newsData.get(i));
                } else if ((rowstate % 2 != 0) && (i != newsData.size() - 1)) {
                    //First item in the duo
                    row.lstContent.add(newsData.get(i));
                    // The last-index check keeps this step in range, and the loop's own increment
                    // then moves past both consumed items.
                    i++;

                    //Pre-check
                    if (newsData.get(i).id == null) {
                        //finished loading
                        rows.add(row);
                        // The marker cannot share a row, so the pending single is stored now and
                        // the marker starts a fresh row, which the add at the end of the loop
                        // stores.
                        row = new NewsViewData<CommonData>();
                    }

                    //Second item in the duo, or the "paginate" button in a row of its own
                    row.lstContent.add(newsData.get(i));
                } else {
                    row.lstContent.add(newsData.get(i));
                }
                // rowstate counts loop passes, not items, so closing a row early does not shift
                // the alternation.
                rowstate++;
                rows.add(row);
            }
        }
    }


    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged()
    {
        // Re-reading the store rebuilds the rows, so both new sync results and newly cached images
        // appear after a data-change notice.
        loadData();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public RemoteViews getViewAt(int i)
    {

        NewsViewData<CommonData> rowitem = rows.get(i);

        // Slot 0 always holds an item, since every row has at least one. Slot 1 is null for
        // single-item rows.
        CommonData[] cContent = new CommonData[2];

        cContent[0] = rowitem.lstContent.get(0);

        if (rowitem.lstContent.size() > 1)
            cContent[1] = rowitem.lstContent.get(1);
        else
            cContent[1] = null;

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.today_widget_row_double);

        // Titles of 60 characters or more are cut to their first 60 plus "...", so a 75-character
        // title shows 60 characters and the dots.
        if (cContent[0].title != null && cContent[0].title.length() >= 60)
            row.setTextViewText(R.id.today_widget_row_double_frame_subject_left,cContent[0].title.substring(0,60) +"...");
        else
            row.setTextViewText(R.id.today_widget_row_double_frame_subject_left,cContent[0].title);

        row.setTextViewText(R.id.today_widget_row_double_frame_subreddit_left,cContent[0].summary);
        row.setTextViewText(R.id.today_widget_row_double_frame_author_left,"/u/" +cContent[0].author);

        // A null id marks the pagination row. Only the left "more" button is shown, with the
        // loading image, and the right slot and all text views are hidden.
        if (cContent[0].id == null)
        {
            Intent fillInIntent=new Intent();

            // The action joins the widget id and the slot name, so clicks from different widgets,
            // and from the more, left and right targets, carry distinct actions.
            fillInIntent.setAction("widgetId" +this.appWidgetId +"oMore");

            Bundle extras=new Bundle();
            extras.putInt("today_widget_bundle_extra_widget_id", this.appWidgetId);
            // This extra holds the marker's type, which FeedSyncAdapter writes as -1.
            extras.putInt("today_widget_bundle_extra", cContent[0].type);
            fillInIntent.putExtras(extras);


            row.setOnClickFillInIntent(
                    R.id.today_widget_row_double_frame_but_more_left,
                    fillInIntent);


            row.setViewVisibility(R.id.today_widget_row_double_frame_but_more_left, View.VISIBLE);

            row.setViewVisibility(R.id.today_widget_row_double_frame_right,View.GONE);

            row.setViewVisibility(R.id.today_widget_row_double_frame_author_left,View.GONE);
            row.setViewVisibility(R.id.today_widget_row_double_frame_subreddit_left,View.GONE);
            row.setViewVisibility(R.id.today_widget_row_double_frame_subject_left,View.GONE);


            row.setImageViewResource(R.id.today_widget_row_double_frame_image_left, R.drawable.today_widget_row_loading);

        }
        else
        {
            // Visibility is set in both branches, so a row view the host reuses never keeps the
            // more-button state of an earlier row.
            row.setViewVisibility(R.id.today_widget_row_double_frame_but_more_left, View.GONE);

            //Make right visible now.
            row.setViewVisibility(R.id.today_widget_row_double_frame_right, View.VISIBLE);

            row.setViewVisibility(R.id.today_widget_row_double_frame_author_left, View.VISIBLE);
            row.setViewVisibility(R.id.today_widget_row_double_frame_subreddit_left, View.VISIBLE);
            row.setViewVisibility(R.id.today_widget_row_double_frame_subject_left, View.VISIBLE);

            // The shared loader is initialized lazily with the configuration from loadData before
            // its disk cache is queried.
            if (!ImageLoaderHolder.getInstance().isInited())
            {
                ImageLoaderHolder.getInstance().init(loaderConfig);
            }

            File f = null;
            if (cContent[0].image != null)
                f = ImageLoaderHolder.getInstance().getDiskCache().get(cContent[0].image);

            // A cached file is decoded right away. A single-item row scales to the widget width,
            // while a paired row passes -1 for the width and bounds only the height.
            if (f != null && f.exists()) {
                Bitmap bitmap = null;
                if (cContent[1] == null)
                    bitmap = BitmapLoader.loadScaled(f,WidgetSizes.widthPx,(int) context.getResources().getDimension(R.dimen.today_widget_row_image_max_height));
                else
                    bitmap = BitmapLoader.loadScaled(f,-1,(int)context.getResources().getDimension(R.dimen.today_widget_row_image_max_height));
                if (bitmap != null) {
                    row.setImageViewBitmap(R.id.today_widget_row_double_frame_image_left, bitmap);
                }
                else
                {
                    row.setImageViewResource(R.id.today_widget_row_double_frame_image_left, R.drawable.ic_no_image);

                }

            } else if (cContent[0].image != null) {
                // When the image is not yet cached, the placeholder is shown now and the download
                // starts; its completion schedules the list refresh that redraws this row.
                row.setImageViewResource(R.id.today_widget_row_double_frame_image_left, R.drawable.ic_no_image);
                ImageLoaderHolder.getInstance().loadImage(cContent[0].image, imageListener);
            }else if (cContent[0].reserved1 != null && cContent[0].reserved1 > 0) {
                //This is hardcoded resource
                row.setImageViewResource(R.id.today_widget_row_double_frame_image_left, cContent[0].reserved1);
            }
            else {
                // With neither an image URL nor a positive drawable id in reserved1, the generic
                // no-image icon is shown.
                row.setImageViewResource(R.id.today_widget_row_double_frame_image_left, R.drawable.ic_no_image);
            }

            // Clicking the left item sends its permalink, thumbnail URL and fullname id as fill-in
            // extras.
            Intent fillInIntent=new Intent();
            Bundle extras=new Bundle();
            fillInIntent.setAction("widgetId" +this.appWidgetId +"oLeft");
            extras.putString("content_detail_permalink_extra", cContent[0].link);
            extras.putString("content_detail_thumb_extra", cContent[0].image);
            extras.putString("content_detail_full_name", cContent[0].id);
            fillInIntent.putExtras(extras);
            row.setOnClickFillInIntent(R.id.today_widget_row_double_frame_left, fillInIntent);


            //Load right.
            if (cContent[1] != null) {

                // The right slot repeats the left slot's image steps, but it always bounds only
                // the height, since it exists only in paired rows.
                f = null;
                if (cContent[1].image != null)
                    f = ImageLoaderHolder.getInstance().getDiskCache().get(cContent[1].image);

                if (f != null && f.exists()) {
                    Bitmap bitmap = null;

                    bitmap = BitmapLoader.loadScaled(f,-1,(int)context.getResources().getDimension(R.dimen.today_widget_row_image_max_height));
                    if (bitmap != null) {

                        row.setImageViewBitmap(R.id.today_widget_row_double_frame_image_right, bitmap);
                    }
                    else
                    {
                        row.setImageViewResource(R.id.today_widget_row_double_frame_image_right, R.drawable.ic_no_image);
                    }
                } else if (cContent[1].image != null) {
                    row.setImageViewResource(R.id.today_widget_row_double_frame_image_right, R.drawable.ic_no_image);
                    ImageLoaderHolder.getInstance().loadImage(cContent[1].image, imageListener);
                }
                else if (cContent[1].reserved1 != null && cContent[1].reserved1 > 0) {
                    //This is hardcoded resource
                    row.setImageViewResource(R.id.today_widget_row_double_frame_image_right, cContent[1].reserved1);
                }
                else {
                    row.setImageViewResource(R.id.today_widget_row_double_frame_image_right, R.drawable.ic_no_image);
                }

                if (cContent[1].title != null && cContent[1].title.length() >= 60)
                    row.setTextViewText(R.id.today_widget_row_double_frame_subject_right, cContent[1].title.substring(0, 60) + "...");
                else
                    row.setTextViewText(R.id.today_widget_row_double_frame_subject_right, cContent[1].title);

                row.setTextViewText(R.id.today_widget_row_double_frame_subreddit_right, cContent[1].summary);
                row.setTextViewText(R.id.today_widget_row_double_frame_author_right, "/u/" + cContent[1].author);

                row.setViewVisibility(R.id.today_widget_row_double_frame_right, View.VISIBLE);

                Intent rightFillInIntent=new Intent();
                Bundle rightExtras=new Bundle();
                rightFillInIntent.setAction("widgetId" +this.appWidgetId +"oRight");
                rightExtras.putString("content_detail_permalink_extra", cContent[1].link);
                rightExtras.putString("content_detail_thumb_extra", cContent[1].image);
                rightExtras.putString("content_detail_full_name", cContent[1].id);
                rightFillInIntent.putExtras(rightExtras);
                row.setOnClickFillInIntent(R.id.today_widget_row_double_frame_right, rightFillInIntent);


            } else {
                // Single-item rows hide the right frame so the left item has the row to itself.
                row.setViewVisibility(R.id.today_widget_row_double_frame_right, View.GONE);
            }
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        return new RemoteViews(context.getPackageName(), R.layout.today_widget_row_loading);
    }


    @Override
    public int getViewTypeCount()
    {
        // Every row, the marker included, uses the same two-slot layout, so one view type is
        // enough.
        return 1;
    }


    @Override
    public long getItemId(int i)
    {
        // A row's position serves as its id.
        return i;
    }


    @Override
    public boolean hasStableIds()
    {
        return true;
    }

}
