package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.cylerix.dk.redfeed.free.R;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import siteserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSite.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static MainFragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment && ((MainFragment) f).getPosition() == main.getPager().getCurrentItem()) return (MainFragment) f;
        return null;
    }

    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView t = row.findViewById(R.id.activity_main_row_type_reddit_tv_title);
            if (t == null) t = row.findViewById(R.id.activity_search_result_row_subreddit_tv_subreddit);
            if (t == null) t = row.findViewById(R.id.activity_search_result_row_title_bar_tv_title);
            out.add(t == null ? "more" : t.getText().toString());
        }
        return out;
    }

    @Test
    public void explore() throws Exception {
        final MainActivity main = AppStart.start();
        assertTrue(AppStart.await(() -> shown(main) != null));
        SearchView box = (SearchView) main.getToolbar().getMenu().findItem(R.id.menu_main_action_search).getActionView();
        box.setIconified(false);
        box.setQuery("news", true);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("STARTED " + started + " " + started.getExtras());
        final SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class, started).setup().get();
        final RecyclerView list = search.findViewById(R.id.activity_search_result_lst_feed);
        AppStart.await(() -> list.getChildCount() > 6);
        System.out.println("ROWS " + rows(list));
        MainActivityTest.dump(search.getWindow().getDecorView(), "");
    }
}
