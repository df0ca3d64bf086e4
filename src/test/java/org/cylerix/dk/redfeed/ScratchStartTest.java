package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.cylerix.dk.redfeed.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartTest {
    @Test
    public void scratch() throws Exception {
        siteserver.SiteServer server = TestSite.start();
        final MainActivity main = AppStart.start();
        await(() -> MainActivityTest.feed(main) != null && MainActivityTest.feed(main).getChildCount() > 2);
        DrawerFragment.SelectSubreddit("/r/redfeed/", null);
        for (int k = 0; k < 3; k++) {
            await(() -> false);
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof MainFragment)) continue;
                StringBuilder sb = new StringBuilder();
                if (f.getView() != null) {
                    RecyclerView feed = f.getView().findViewById(R.id.fragment_main_lst_feed);
                    sb.append(" count=" + feed.getAdapter().getItemCount() + " children=" + feed.getChildCount());
                    for (int i = 0; i < feed.getChildCount(); i++) {
                        TextView t = feed.getChildAt(i).findViewById(R.id.activity_main_row_type_reddit_tv_title);
                        sb.append(" [" + (t == null ? feed.getChildAt(i).getClass().getSimpleName() : t.getText()) + "]");
                    }
                }
                System.out.println("SCRATCH " + k + " pos=" + ((MainFragment) f).getPosition() + " cur=" + main.getPager().getCurrentItem() + " added=" + f.isAdded() + " detached=" + f.isDetached() + " view=" + (f.getView() != null) + sb);
            }
        }
        server.stop();
    }
}
