package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.RedditClient;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import siteserver.SiteServer;

/** The multireddit screens, opened from the left drawer's multis button, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MultiredditTest {
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSite.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title)).getText().toString());
        return out;
    }

    static void dump(android.view.View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + (v.getVisibility() == android.view.View.VISIBLE ? "" : "hidden") + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static MainActivity openMultis(MainActivity main) throws Exception {
        main.findViewById(R.id.fragment_drawer_ib_multis).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    @Test
    public void explore() throws Exception {
        final MainActivity main = AppStart.start("alice", "alice-pass", null).get();
        assertTrue(AppStart.await(() -> Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)));
        MainActivity multis = openMultis(main);
        ListView left = multis.findViewById(R.id.fragment_drawer_multis_lst_multis);
        AppStart.await(() -> left.getAdapter().getCount() > 1);
        System.out.println("MULTIS " + rows(left));
        dump(multis.getWindow().getDecorView(), "");
    }
}
