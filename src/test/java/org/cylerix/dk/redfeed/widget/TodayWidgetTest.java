package org.cylerix.dk.redfeed.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.cylerix.dk.redfeed.AppStart;
import org.cylerix.dk.redfeed.TestSite;
import org.cylerix.dk.redfeed.free.R;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import siteserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
    private static final String AUTHORITY = "org.cylerix.dk.redfeed.free.provider";
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSite.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppStart.launcher(null, null, null);
        Account[] accounts = AccountManager.get(app).getAccountsByType("org.cylerix.dk.redfeed.free.account");
        System.out.println("accounts " + accounts.length);
        Account account = accounts[0];
        System.out.println("syncable " + ContentResolver.getIsSyncable(account, AUTHORITY));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.today_widget);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        System.out.println("requests " + status.syncRequests + " " + status.syncExtras);

        System.out.println("client " + app.getContentResolver().acquireContentProviderClient(AUTHORITY));
        long t = System.currentTimeMillis();
        try { FeedSyncAdapter.syncAll(app, null); } catch (Throwable e) { e.printStackTrace(System.out); }
        System.out.println("direct " + (System.currentTimeMillis() - t) + " " + app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS).getString("newsdata", null));
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(FeedSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        final SyncResult[] done = new SyncResult[1];
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            @Override public void onFinished(SyncResult result) { done[0] = result; }
        }, AUTHORITY, account, status.syncExtras);
        System.out.println("awaited " + AppStart.await(() -> done[0] != null));
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().startsWith("SyncAdapter")) { System.out.println(e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("  " + el); }
        System.out.println(app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS).getString("newsdata", null));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        ListView list = widget.findViewById(R.id.today_widget_lst_feed);
        System.out.println(widget + " " + list + " " + list.getChildCount());
        System.out.println("adapter " + list.getAdapter() + " " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()));
    }
}
