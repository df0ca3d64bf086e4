/*
 * Screen for choosing a widget data source: a toolbar with an up button, a swipe-refresh layout
 * and a RecyclerView listing entries from SubredditListAdapter. In this build the add and save
 * actions do nothing but show the free version dialog.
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

public class WidgetDataActivity extends BaseActivity {

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private SubredditListAdapter adapter;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_data);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        // The icon is tinted only when it resolved, which avoids a null drawable.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up just closes the screen without saving anything.
                finish();
            }
        });
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_widget_data_swipe_refresh_lst_feed);
        // The refresh spinner cycles through the theme's primary, secondary and third colors, each
        // resolved to a color resource id.
        swipeRefresh.setColorSchemeResources(
                Defaults.getThemeColorResId(this, R.attr.themeColorPrimary),
                Defaults.getThemeColorResId(this, R.attr.themeColorSecondary),
                Defaults.getThemeColorResId(this, R.attr.themeColorThird));
        recyclerView = (RecyclerView) findViewById(R.id.activity_widget_data_lst_feed);
        recyclerView.setItemAnimator(new FeedItemAnimator());
        // A fixed size tells RecyclerView that item changes don't change its own size, so it can
        // skip relayout of the list container.
        recyclerView.setHasFixedSize(true);
        adapter = new SubredditListAdapter(this);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        setTitle(R.string.set_widget_data_source);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_widget_data, menu);
        // mutate() gives the add icon its own drawable state, so its color filter doesn't reach
        // other users of the same drawable resource.
        menu.findItem(R.id.menu_widget_data_action_add).getIcon().mutate().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.menu_widget_data_action_save).getIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Add and save both show the free version dialog and consume the event; any other id,
        // including up, goes to the superclass.
        if (id == R.id.menu_widget_data_action_add) {
            Defaults.buildFreeVersionDialog(this).show();
        } else if (id == R.id.menu_widget_data_action_save) {
            Defaults.buildFreeVersionDialog(this).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
