package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cylerix.dk.redfeed.free.R;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import siteserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSite.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static void dump(View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + (v.getVisibility() == View.VISIBLE ? "" : "hidden") + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void launch() throws Exception {
        ActivityController<? extends android.app.Activity> splash = AppStart.launcher(null, null, null);
        dump(splash.get().getWindow().getDecorView(), "");
        MainActivity main = AppStart.handOver(splash).get();
        final RecyclerView list = main.findViewById(R.id.fragment_main_lst_feed);
        AppStart.await(() -> list.getChildCount() > 0);
        dump(main.getWindow().getDecorView(), "");
    }
}
