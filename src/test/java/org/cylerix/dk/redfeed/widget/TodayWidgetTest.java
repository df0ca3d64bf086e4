/*
 * Checks that the widget's account gets hourly automatic sync, that a sync stores the feed, that
 * the hosted list shows and opens posts, and how height and unreadable data are handled. Setup
 * starts the app, takes the sync account it registered, hosts a widget and gives it a size. The
 * sync helper binds FeedSyncService and waits for the adapter to finish. A finished sync leaves
 * the feed as JSON under newsdata in the org.cylerix.contentdata preferences, which
 * NewsViewsService's list factory reads, so tests sync or write that key before inspecting rows.
 * Taps and refresh are checked through started activities and ShadowContentResolver's sync status.
 */
package org.cylerix.dk.redfeed.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.cylerix.dk.redfeed.AppStart;
import org.cylerix.dk.redfeed.ContentDetailActivity;
import org.cylerix.dk.redfeed.TestSite;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.WidgetSizes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** The widget, its account and its sync, started the way Android and a launcher start them. */
@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest extends TestSite {
    /**
     * Provider authority the sync account is registered for. Every sync status, setting and run
     * below is keyed by it together with the account.
     */
    public static final String AUTHORITY = "org.cylerix.dk.redfeed.free.provider";
    private Context app;
    private Account account;
    private AppWidgetManager manager;
    private int widgetId;
    private AppWidgetHostView host;

    /** The app's start registers the sync account; then a launcher hosts the widget at the size its info asks. */
    @Before
    public void startAndPlaceWidget() {
        app = RuntimeEnvironment.getApplication();
        AppStart.launcher(null, null, null);
        // Takes the first account of the app's type. If none is registered this index throws, so
        // the app start in AppStart.launcher must add the account before any test body runs.
        account = AccountManager.get(app).getAccountsByType("org.cylerix.dk.redfeed.free.account")[0];
        manager = AppWidgetManager.getInstance(app);
        // Creates a widget with the today_widget layout. The host gets its id and the shadow's
        // view, so findViewById on host reaches the widget's list and buttons.
        widgetId = shadowOf(manager).createWidget(TodayWidget.class, R.layout.today_widget);
        host = new AppWidgetHostView(app);
        host.setAppWidget(widgetId, null);
        host.addView(shadowOf(manager).getViewFor(widgetId));
        // Min and max are equal, 250 × 180 dp, so the widget sees one fixed size; resize reuses
        // the same shape with other heights.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        manager.updateAppWidgetOptions(widgetId, size);
    }

    /** Runs one sync as the system's sync manager does: binds the manifest's sync service and starts its adapter. */
    public static SyncResult sync(Account account, Bundle extras) throws Exception {
        // Binder calls after this report the system uid as their caller, as they would when coming
        // from the sync manager.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Intent bind = new Intent("android.content.SyncAdapter");
        // A one-slot array lets the anonymous callback hand its result out. It stays null until
        // onFinished runs.
        final SyncResult[] done = new SyncResult[1];
        // The service is built and bound with the sync adapter action, and the same intent goes to
        // onBind. The result arrives only through onFinished, so the method waits for done before
        // returning it.
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(FeedSyncService.class, bind).create().get().onBind(bind))
                .startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        done[0] = result;
                    }
                }, AUTHORITY, account, extras);
        assertTrue(AppStart.await(() -> done[0] != null));
        return done[0];
    }

    @Test
    public void theAccountIsSyncableAndASyncStoresTheFrontPageForTheWidget() throws Exception {
        // Syncable state 1, automatic sync and one periodic sync every 3600 seconds are all in
        // place after the app start in setup, before any sync has run.
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        // The new widget found no data and asked for a first sync.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertNull(status.syncExtras.getString(TodayWidget.BUNDLE_EXTRA));

        // The sync runs with the extras of that very request, so it handles the widget's first
        // request.
        assertFalse(sync(account, status.syncExtras).hasError());

        // Read from the same preferences file and key that the widget's list factory reads.
        List<CommonData> stored = new Gson().fromJson(app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS)
                .getString("newsdata", null), new TypeToken<List<CommonData>>() {}.getType());
        // 12 entries are 11 posts plus a last entry with null id and type -1, which is not a post;
        // the next test counts it as the more row.
        assertEquals(12, stored.size());
        assertEquals("Sunrise over the harbour this morning", stored.get(0).title);
        assertEquals("/r/pics", stored.get(0).summary);
        for (CommonData item : stored) {
            assertFalse("only the default subreddits", "/r/redfeed".equals(item.summary));
        }
        assertNull(stored.get(11).id);
        assertEquals(-1, stored.get(11).type);
        // Index 0, so the widget update must be the first broadcast sent, and it must be aimed at
        // TodayWidget.
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, told.getAction());
        assertEquals(TodayWidget.class.getName(), told.getComponent().getClassName());
    }

    @Test
    public void theWidgetListsTheSyncedPostsOpensOneAndAsksForARefresh() throws Exception {
        sync(account, new Bundle());
        // Sizes are dp scaled by the display density, so the host is laid out at exactly the
        // widget's pixel size and the first row must take that full width.
        float density = app.getResources().getDisplayMetrics().density;
        int width = (int) (250 * density);
        host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (180 * density), View.MeasureSpec.EXACTLY));
        host.layout(0, 0, width, (int) (180 * density));
        ListView list = host.findViewById(R.id.today_widget_lst_feed);
        // 11 posts in rows of one and two, then the more row.
        assertEquals(9, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals(width, first.getWidth());
        assertEquals("Sunrise over the harbour this morning", ((TextView) first.findViewById(R.id.today_widget_row_double_frame_subject_left)).getText().toString());
        assertEquals("/r/pics", ((TextView) first.findViewById(R.id.today_widget_row_double_frame_subreddit_left)).getText().toString());
        // A row with a single post hides its right half.
        assertEquals(View.GONE, first.findViewById(R.id.today_widget_row_double_frame_right).getVisibility());
        // Row 1 is built straight from the adapter rather than taken from the laid-out list.
        View pair = list.getAdapter().getView(1, null, list);
        assertEquals("Live: regional election results", ((TextView) pair.findViewById(R.id.today_widget_row_double_frame_subject_left)).getText().toString());
        assertEquals("City council approves new cycle lanes for the centre", ((TextView) pair.findViewById(R.id.today_widget_row_double_frame_subject_right)).getText().toString());
        assertEquals("/r/news", ((TextView) pair.findViewById(R.id.today_widget_row_double_frame_subreddit_right)).getText().toString());
        // The left image is the self-post drawable and the right is the no-image placeholder, both
        // checked by resource id.
        assertEquals(R.drawable.self, shadowOf(((ImageView) pair.findViewById(R.id.today_widget_row_double_frame_image_left)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_no_image, shadowOf(((ImageView) pair.findViewById(R.id.today_widget_row_double_frame_image_right)).getDrawable()).getCreatedFromResId());

        // The launcher's own list adapter marks each row from the factory as a collection item, which wires its taps.
        Intent bind = new Intent(app, NewsViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A fresh factory for this widget id builds row 0 again, and that row is reapplied onto
        // the laid-out first row, so the click uses the intents the factory set.
        RemoteViews firstRow = Robolectric.buildService(NewsViewsService.class, bind).create().get().onGetViewFactory(bind).getViewAt(0);
        firstRow.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        firstRow.reapply(app, first);
        first.findViewById(R.id.today_widget_row_double_frame_left).performClick();
        // The splash's own start of MainActivity is passed over.
        final Intent[] open = new Intent[1];
        // Started activities are drained one by one until the ContentDetailActivity start appears.
        // Every other start is dropped, and await keeps polling until that start is found.
        assertTrue(AppStart.await(() -> {
            Intent started;
            while (open[0] == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open[0] = ContentDetailActivity.class.getName().equals(started.getComponent().getClassName()) ? started : null;
            }
            return open[0] != null;
        }));
        // The detail screen gets a /r/pics/comments/ permalink and a t3_ full name.
        assertTrue(open[0].getStringExtra("content_detail_permalink_extra").startsWith("/r/pics/comments/"));
        assertTrue(open[0].getStringExtra("content_detail_full_name").startsWith("t3_"));

        // The first request came from the new widget.
        host.findViewById(R.id.today_widget_ib_refresh).performClick();
        // The refresh tap adds a second request, again without BUNDLE_EXTRA.
        assertTrue(AppStart.await(() -> ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests == 2));
        assertNull(ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getString(TodayWidget.BUNDLE_EXTRA));
    }

    /**
     * The width stays at 250 dp; only the height changes, given as both min and max in dp.
     */
    private void resize(int maxHeight) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, maxHeight);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        manager.updateAppWidgetOptions(widgetId, size);
    }

    /**
     * A per-widget flag keyed by WIDGET_ID_PREFIX, the widget id and HeightLowerThanTwo. An absent
     * flag reads as false.
     */
    private boolean low() {
        return app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS)
                .getBoolean(TodayWidget.WIDGET_ID_PREFIX + widgetId + "HeightLowerThanTwo", false);
    }

    @Test
    public void aLowWidgetStaysLowUntilItGrowsTall() {
        // 100 dp sets the flag, 90 dp keeps it, and 180 dp clears it again.
        resize(100);
        assertTrue(low());
        resize(90);
        assertTrue(low());
        resize(180);
        assertFalse(low());
    }

    /**
     * Builds a new service and factory on each call, bound with this widget's id.
     */
    private RemoteViewsService.RemoteViewsFactory factory() {
        Intent bind = new Intent(app, NewsViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildService(NewsViewsService.class, bind).create().get().onGetViewFactory(bind);
    }

    @Test
    public void unreadableStoredDataAfterAnEmptyStoreLeavesAnEmptyList() {
        // Nothing synced yet: the list starts empty.
        RemoteViewsService.RemoteViewsFactory list = factory();
        // With no newsdata stored, the factory counts nothing.
        assertEquals(0, list.getCount());
        SharedPreferences prefs = app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS);
        prefs.edit().putString("newsdata", "not a list").commit();
        // After an unreadable value the list stays empty, and the stored value is replaced with an
        // empty string.
        list.onDataSetChanged();
        assertEquals(0, list.getCount());
        assertEquals("", prefs.getString("newsdata", null));
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void inLandscapeTheRowsScaleImagesToTheWidgetsWidthInPixels() {
        // One minimal stored item, with only id and title, is enough for the factory to count it.
        app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS).edit()
                .putString("newsdata", "[{\"id\":\"t3_a\",\"title\":\"A\"}]").commit();
        assertEquals(1, factory().getCount());
        // xhdpi has density 2, so the 250 × 180 dp options from setup give 500 × 360 px. These are
        // held in WidgetSizes' static fields once the factory has been built and counted.
        assertEquals(500, WidgetSizes.widthPx);
        assertEquals(360, WidgetSizes.heightPx);
    }
}
