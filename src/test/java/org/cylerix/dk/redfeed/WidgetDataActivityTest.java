/*
 * Exercises the widget data screen in the free flavour, opened the way settings opens it. Before
 * each test the app's launcher path is run, and then the screen is built and taken through its
 * lifecycle. One test checks the paid-version dialogs and that a widget sync stores the front page
 * even when a subreddit choice is saved. The other drives the subreddit list adapter directly:
 * adding, refusing and removing names.
 */
package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.cylerix.dk.redfeed.adapter.SubredditListAdapter;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.widget.TodayWidget;
import org.cylerix.dk.redfeed.widget.TodayWidgetTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The widget's data screen, opened as the settings' entry opens it, in the free flavour. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDataActivityTest extends TestSite {
    private Context app;
    private WidgetDataActivity screen;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Runs the launcher path before the screen is built. The sync test later expects an
        // account of the app's type to exist.
        AppStart.launcher(null, null, null);
        Intent fromSettings = new Intent().setClassName(app.getPackageName(), WidgetDataActivity.class.getName());
        screen = Robolectric.buildActivity(WidgetDataActivity.class, fromSettings).setup().get();
    }

    @Test
    public void addAndSaveOfferThePaidVersionAndTheSyncKeepsTheFrontPage() throws Exception {
        assertEquals(app.getString(R.string.set_widget_data_source), screen.getTitle().toString());
        for (int action : new int[] {R.id.menu_widget_data_action_add, R.id.menu_widget_data_action_save}) {
            ShadowAlertDialog.reset();
            shadowOf(screen).clickMenuItem(action);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.only_in_paid_version), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Neither dialog may store a choice, so the key still returns the null default.
        assertNull(app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS).getString("newsdataselectedsubs", null));

        // Even a choice stored by the paid version is passed over: the next sync takes the front page.
        HashMap<Integer, ArrayList<IdNameData>> choice = new HashMap<>();
        // The map is keyed by the account type's ordinal and holds one IdNameData for a single
        // subreddit.
        choice.put(Defaults.ACCOUNTTYPE.REDDIT.ordinal(), new ArrayList<>(Collections.singletonList(new IdNameData(0, "/r/redfeed"))));
        // The map is stored as Gson JSON in the preference the paid version reads. commit() writes
        // synchronously, so the sync below sees the value.
        app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS).edit().putString("newsdataselectedsubs", new Gson().toJson(choice)).commit();
        // A widget instance is registered with the shadowed widget manager before the sync runs.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.today_widget);
        // Taking [0] throws if no account of the app's type was set up.
        Account account = AccountManager.get(app).getAccountsByType("org.cylerix.dk.redfeed.free.account")[0];
        TodayWidgetTest.sync(account, new Bundle());
        List<CommonData> stored = new Gson().fromJson(app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS)
                .getString("newsdata", null), new TypeToken<List<CommonData>>() {}.getType());
        // The sync must store exactly twelve items, read back from the newsdata JSON.
        assertEquals(12, stored.size());
        for (CommonData item : stored) {
            // No stored item may carry the saved subreddit's name as its summary.
            assertFalse("/r/redfeed".equals(item.summary));
        }
    }

    @Test
    public void theListTakesANameRefusesAnEmptyOneAndRemovesOne() {
        RecyclerView list = screen.findViewById(R.id.activity_widget_data_lst_feed);
        SubredditListAdapter adapter = (SubredditListAdapter) list.getAdapter();
        assertEquals(0, adapter.getItemCount());
        // An empty string and a bare "/r/" are both refused.
        assertFalse(adapter.addSubreddit(""));
        assertFalse(adapter.addSubreddit("/r/"));
        // A full address is accepted and reduced to "/r/pics", so the plain "pics" that follows
        // counts as a duplicate and is refused.
        assertTrue(adapter.addSubreddit("https://www.example.org/r/pics"));
        assertFalse(adapter.addSubreddit("pics"));
        // A bare name gets the "/r/" prefix, as the name left at the end shows.
        assertTrue(adapter.addSubreddit("askscience"));
        // Measuring and laying out by hand gives the list child views to look up. Zero measure
        // specs mean unspecified size.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("/r/pics", ((TextView) list.getChildAt(0).findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title)).getText().toString());
        View delete = list.getChildAt(0).findViewById(R.id.cell_drawer_multis_right_ib_delete);
        delete.performClick();
        // A second tap before the row is gone removes nothing more.
        delete.performClick();
        // Only one name is removed, so askscience is left alone.
        assertEquals(1, adapter.getItemCount());
        assertEquals("/r/askscience", adapter.getItems().get(0).name);
    }
}
