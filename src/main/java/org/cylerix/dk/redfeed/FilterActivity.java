/*
 * Shows a list of filters from FilterListAdapter in a RecyclerView under a themed toolbar whose up
 * arrow closes the screen. All setup happens in onCreate. The menu adds an add action and a save
 * action, and both only open the dialog built by Defaults.buildFreeVersionDialog. Any other menu
 * item goes to BaseActivity.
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

import org.cylerix.dk.redfeed.adapter.FilterListAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;

public class FilterActivity extends BaseActivity {
    private Toolbar filterToolbar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private FilterListAdapter adapter;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        filterToolbar = (Toolbar) findViewById(R.id.toolbar);
        filterToolbar.setNavigationIcon(R.drawable.ic_up);
        // The tint is applied only when the toolbar reports a navigation icon. SRC_ATOP keeps the
        // icon's shape and paints it in the theme's toolbar foreground color.
        if(filterToolbar.getNavigationIcon()!=null)
            filterToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(FilterActivity.this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(filterToolbar);
        filterToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterActivity.this.finish();
            }
        });

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.activity_filter_swipe_refresh_lst_feed);
        // The refresh spinner cycles through three theme colors. setColorSchemeResources takes
        // resource ids, so getThemeColorResId is used here rather than getThemeColor.
        swipeRefresh.setColorSchemeResources(
                Defaults.getThemeColorResId(this, R.attr.themeColorPrimary),
                Defaults.getThemeColorResId(this, R.attr.themeColorSecondary),
                Defaults.getThemeColorResId(this, R.attr.themeColorThird)
        );

        recyclerView = (RecyclerView) findViewById(R.id.activity_filter_lst_feed);
        recyclerView.setItemAnimator(new FeedItemAnimator());
        // Tells RecyclerView that its own size does not depend on the adapter's content, so
        // changes to the items do not force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        adapter = new FilterListAdapter(this);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        setTitle(R.string.set_filters);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_widget_data, menu);
        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        menu.findItem(R.id.menu_widget_data_action_add).getIcon().mutate().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.menu_widget_data_action_save).getIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // res stays false for any item that is not matched below, such as the toolbar's home
        // button, and that item is then passed to BaseActivity's handler.
        boolean res = false;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_widget_data_action_add) {
            Defaults.buildFreeVersionDialog(this).show();
            res = true;
        }
        else if (id == R.id.menu_widget_data_action_save) {
            Defaults.buildFreeVersionDialog(this).show();
            res = true;
        }


        if(res == false)
            res = super.onOptionsItemSelected(item);
        return res;
    }
}
