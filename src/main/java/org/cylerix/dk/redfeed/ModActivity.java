/*
 * Shows one subreddit's moderation listings as swipeable tabs, one tab per MODERATOR constant.
 * onCreate reads the subreddit name from the intent and sets a toolbar whose tinted up arrow
 * finishes the activity. It then localizes the MODERATOR titles and hands all constants to a
 * FactoryPagerAdapter, which builds each tab by reflectively calling ModFragment.newInstance with
 * the page position, the constant and the subreddit name. The localize call has to come before the
 * tab strip is attached, because tab titles are read from MODERATOR.toString.
 */
package org.cylerix.dk.redfeed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import net.dean.jraw.Endpoints;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.cylerix.dk.redfeed.adapter.FactoryPagerAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

/**
 * Moderation pages of the subreddit in the extra "subredditextra": one ModFragment tab per
 * MODERATOR, opened at the page in "topageextra".
 */
public class ModActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod);
        String subreddit = getIntent().getStringExtra("subredditextra");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        // The tint uses the theme's toolbar foreground color so the arrow matches the active
        // theme, and it acts on the drawable that setNavigationIcon just installed.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(subreddit);

        MODERATOR.localize(this);
        ViewPager pager = (ViewPager) findViewById(R.id.activity_mod_pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.activity_mod_tabs);
        Method factory = null;
        try {
            // The parameter types must match newInstance(int, MODERATOR, String) exactly, since
            // the adapter invokes it with the position, the item and the subreddit. If the lookup
            // throws, factory stays null and only the stack trace is printed.
            factory = ModFragment.class.getMethod("newInstance", int.class, MODERATOR.class, String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        FactoryPagerAdapter<MODERATOR, ModFragment> pagerAdapter = new FactoryPagerAdapter<MODERATOR, ModFragment>(
                getSupportFragmentManager(), this, toolbar, tabs, pager, factory, subreddit);
        // A new ArrayList is passed because the adapter keeps the list it receives. Tabs follow
        // declaration order, so MODQUEUE is position 0.
        pagerAdapter.setItems(new ArrayList<MODERATOR>(Arrays.asList(MODERATOR.values())));
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
        // The extra is a tab index in declaration order: 1 opens REPORTS, and a missing extra
        // opens the first tab.
        pager.setCurrentItem(getIntent().getIntExtra("topageextra", 0));
    }

    /**
     * Moderation listings in the order of the main menu's moderator dialog; getData is the
     * listing's endpoint below the subreddit path.
     */
    public static enum MODERATOR {
        MODQUEUE(Endpoints.ABOUT_MODQUEUE, R.string.moderation_queue),
        REPORTS(Endpoints.ABOUT_REPORTS, R.string.reports),
        SPAM(Endpoints.ABOUT_SPAM, R.string.spam),
        EDITED(Endpoints.ABOUT_EDITED, R.string.edited),
        UNMODERATED(Endpoints.ABOUT_UNMODERATED, R.string.unmoderated_links);

        private final Endpoints data;
        private final int titleRes;
        /**
         * Set only by localize. Each enum constant is a single instance, so this title is shared
         * by every use of the constant for the life of the process.
         */
        private String title;

        private MODERATOR(Endpoints data, int titleRes) {
            this.data = data;
            this.titleRes = titleRes;
        }

        public Endpoints getData() {
            return data;
        }

        /**
         * Each call overwrites every constant's title from ctx's resources, so calling it again
         * after a locale change replaces the old strings.
         */
        public static void localize(Context ctx) {
            for (MODERATOR i : MODERATOR.values()) {
                i.title = ctx.getResources().getString(i.titleRes);
            }
        }

        /** The tab title; "" until localize has run. */
        @Override
        public String toString() {
            return title == null ? "" : title;
        }
    }
}
