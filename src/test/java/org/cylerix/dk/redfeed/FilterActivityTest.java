/*
 * Robolectric tests cover the filter screen reached from the main menu. The first checks that it
 * starts with no filters and that both the add item and the save item show the
 * only-in-paid-version dialog. The second adds two filters straight through FilterListAdapter and
 * taps one row's delete button twice. It checks that only that row goes and the other row keeps
 * its text.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.HistoryActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.cylerix.dk.redfeed.adapter.FilterListAdapter;
import org.cylerix.dk.redfeed.data.FilterData;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Filters from the main menu: the free build has none and offers the paid version. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest extends TestSite {

    @Test
    public void addAndSaveOfferThePaidVersion() throws Exception {
        MainActivity main = AppStart.start();
        shadowOf(main).clickMenuItem(R.id.menu_main_action_filters);
        FilterActivity filters = next(main, FilterActivity.class);
        assertEquals(filters.getString(R.string.set_filters), filters.getTitle().toString());
        assertEquals(0, ((RecyclerView) filters.findViewById(R.id.activity_filter_lst_feed)).getAdapter().getItemCount());
        for (int item : new int[]{R.id.menu_widget_data_action_add, R.id.menu_widget_data_action_save}) {
            // Reset so the dialog read below is the one this menu item opened, not the previous
            // item's.
            ShadowAlertDialog.reset();
            shadowOf(filters).clickMenuItem(item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(filters.getString(R.string.only_in_paid_version), shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void aSecondTapOnARowBeingDeletedLeavesTheOtherRows() throws Exception {
        MainActivity main = AppStart.start();
        shadowOf(main).clickMenuItem(R.id.menu_main_action_filters);
        FilterActivity filters = next(main, FilterActivity.class);
        RecyclerView list = filters.findViewById(R.id.activity_filter_lst_feed);
        FilterListAdapter adapter = (FilterListAdapter) list.getAdapter();
        adapter.addFilter(new FilterData("cats", null, new IdNameData(0, "Title")));
        adapter.addFilter(new FilterData("dogs", null, new IdNameData(0, "Title")));
        assertTrue(await(() -> list.getChildCount() == 2));
        FilterListAdapter.FilterRowHolder cats = (FilterListAdapter.FilterRowHolder) list.findViewHolderForAdapterPosition(0);
        // The second tap lands while the first delete is still in progress, and it must not remove
        // the next row too.
        cats.deleteButton.performClick();
        cats.deleteButton.performClick();
        assertTrue(await(() -> list.getChildCount() == 1));
        // A row's text is the filter type's name followed by the filter text.
        assertEquals("Title dogs", ((FilterListAdapter.FilterRowHolder) list.findViewHolderForAdapterPosition(0)).text.getText().toString());
    }
}
