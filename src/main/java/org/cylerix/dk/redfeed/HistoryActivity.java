/*
 * Lists the browsing history through HistoryAdapter, with a clear action in the toolbar menu. The
 * adapter shares an ImageViewRecycler created here. onDestroy recycles all of its images and saves
 * the history through Defaults, so a clear done on this screen is persisted when the screen
 * closes.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.cylerix.dk.redfeed.adapter.HistoryAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;

public class HistoryActivity extends BaseActivity {
    private Toolbar historyToolbar;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageViewRecycler imageViewRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        historyToolbar = (Toolbar) findViewById(R.id.toolbar);
        historyToolbar.setNavigationIcon(R.drawable.ic_up);
        if(historyToolbar.getNavigationIcon()!=null)
            historyToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(HistoryActivity.this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(historyToolbar);
        historyToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.this.finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.activity_filter_lst_feed);
        recyclerView.setItemAnimator(new FeedItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Owned by this screen: the adapter gets it for the rows' images, and onDestroy calls
        // recycleAll on it.
        imageViewRecycler = new ImageViewRecycler();
        adapter = new HistoryAdapter(this, imageViewRecycler);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        setTitle(R.string.menu_main_history);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        // mutate() keeps this tint from reaching other drawables that share the same icon
        // resource.
        menu.findItem(R.id.menu_history_action_clear).getIcon().mutate().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int id = item.getItemId();

        if (id == R.id.menu_history_action_clear)
        {
            Defaults.getInstance().clearHistory();
            // notifyDataSetChanged follows the clear so that the RecyclerView rebinds every row
            // instead of keeping stale ones.
            adapter.notifyDataSetChanged();
            res = true;
        }

        if(res == false)
            res = super.onOptionsItemSelected(item);
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageViewRecycler.recycleAll();
        Defaults.getInstance().saveHistory();
    }
}
