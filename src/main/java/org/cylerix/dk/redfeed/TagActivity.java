/*
 * Shows the tag list held by Defaults in a RecyclerView backed by TagListAdapter for editing. The
 * list is loaded from Defaults when the screen opens and again on each swipe-to-refresh. The save
 * action copies the adapter's tags back into Defaults, persists them with saveTags and closes the
 * screen, while the up arrow finishes without that step.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.cylerix.dk.redfeed.adapter.TagListAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;

public class TagActivity extends BaseActivity {

    private RecyclerView feedList;
    private SwipeRefreshLayout swipeRefresh;
    private TagListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Toolbar tagToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply the layout
        setContentView(R.layout.activity_tag);

        tagToolbar = (Toolbar) findViewById(R.id.toolbar);
        tagToolbar.setNavigationIcon(R.drawable.ic_up);
        // The tint is applied only when a navigation drawable exists; SRC_ATOP paints the toolbar
        // foreground colour over the icon's opaque pixels.
        if (tagToolbar.getNavigationIcon() != null) {
            tagToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        }
        setSupportActionBar(tagToolbar);
        tagToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_tag_swipe_refresh_lst_feed);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads from Defaults after 100 ms, then hides the refresh indicator.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadTags();
                                swipeRefresh.setRefreshing(false);
                            }
                        }, 100); // short delay so the refresh indicator shows
                    }
                }
        );


        swipeRefresh.setColorSchemeResources(Defaults.getThemeColorResId(this, R.attr.themeColorPrimary), Defaults.getThemeColorResId(this, R.attr.themeColorSecondary), Defaults.getThemeColorResId(this, R.attr.themeColorThird));

        feedList = (RecyclerView) findViewById(R.id.activity_tag_lst_feed);
        feedList.setItemAnimator(new FeedItemAnimator());
        // Fixed size tells RecyclerView that adapter changes don't alter the list's own
        // dimensions, so it can skip a full layout pass for them.
        feedList.setHasFixedSize(true);

        // use a linear layout manager
        adapter = new TagListAdapter(this);
        feedList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        feedList.setLayoutManager(layoutManager);

        loadTags();
    }

    /**
     * Used both at creation and on each refresh.
     */
    private void loadTags() {
        // reload tags list
        adapter.setTags(Defaults.getExistingInstance().getTags());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tag, menu);
        // The save icon gets the same tint as the navigation icon. The item is looked up without a
        // null check, so the menu resource must define it.
        menu.findItem(R.id.menu_tag_action_save).getIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // save the edited tags and close
        if (id == R.id.menu_tag_action_save) {
            // The adapter's tags are stored into Defaults before saveTags persists them. The
            // screen then finishes, and the item still falls through to the super call.
            Defaults.getExistingInstance().setTags(adapter.getTags());
            Defaults.getExistingInstance().saveTags();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
