/*
 * Lists subreddits from a SubredditListAdapter under a themed toolbar whose up button finishes the
 * activity, titled with the wear-data-source string. The add and save menu actions do not touch
 * the list; each one only opens the free-version dialog.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.cylerix.dk.redfeed.adapter.SubredditListAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;

public class WearDataActivity extends BaseActivity {

    private Toolbar wearDataToolbar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private SubredditListAdapter adapter;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_data);
        wearDataToolbar = (Toolbar) findViewById(R.id.toolbar);
        wearDataToolbar.setNavigationIcon(R.drawable.ic_up);
        if (wearDataToolbar.getNavigationIcon() != null) {
            wearDataToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        }
        setSupportActionBar(wearDataToolbar);
        wearDataToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_wear_data_swipe_refresh_lst_feed);

        // The refresh indicator cycles through the theme's primary, secondary and third colors.
        swipeRefresh.setColorSchemeResources(Defaults.getThemeColorResId(this, R.attr.themeColorPrimary),
                Defaults.getThemeColorResId(this, R.attr.themeColorSecondary),
                Defaults.getThemeColorResId(this, R.attr.themeColorThird));
        recyclerView = (RecyclerView) findViewById(R.id.activity_wear_data_lst_feed);
        recyclerView.setItemAnimator(new FeedItemAnimator());
        recyclerView.setHasFixedSize(true);
        adapter = new SubredditListAdapter(this);

        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        setTitle(R.string.set_wear_data_source);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_wear_data, menu);
        MenuItem item = menu.findItem(R.id.menu_wear_data_action_add);
        // mutate gives the add icon its own drawable state, so the tint applied here does not also
        // reach other drawables loaded from the same icon resource.
        item.getIcon().mutate().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        item = menu.findItem(R.id.menu_wear_data_action_save);
        item.getIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        // Both actions show the free-version dialog and report the item as handled; any other item
        // goes to the superclass.
        if (id == R.id.menu_wear_data_action_add) {
            Defaults.buildFreeVersionDialog(this).show();
            return true;
        }

        if (id == R.id.menu_wear_data_action_save) {
            Defaults.buildFreeVersionDialog(this).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
