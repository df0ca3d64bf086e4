/*
 * Opens the watch data screen with the explicit intent the settings entry uses. In the free
 * flavour both add and save only raise the paid-version dialog: after each one is dismissed the
 * list stays empty, and no selection key is written to the shared content preferences. The
 * toolbar's first child then closes the screen.
 */
package org.cylerix.dk.redfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.cylerix.dk.redfeed.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The watch's data screen, opened as the settings' entry opens it. The free flavour keeps no choice: add and save
 * offer the paid version, and the phone then sends the watch the front page (WearableListenerServiceImplementationTest).
 * The list's own add/remove rules are WidgetDataActivityTest's, on the same adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class WearDataActivityTest {

    @Test
    public void addAndSaveOfferThePaidVersionAndStoreNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // An explicit component intent with no extras, built the way the settings entry builds it.
        Intent fromSettings = new Intent().setClassName(app.getPackageName(), WearDataActivity.class.getName());
        WearDataActivity screen = Robolectric.buildActivity(WearDataActivity.class, fromSettings).setup().get();
        assertEquals(app.getString(R.string.set_wear_data_source), screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.activity_wear_data_lst_feed);
        for (int action : new int[] {R.id.menu_wear_data_action_add, R.id.menu_wear_data_action_save}) {
            // Clearing the recorded dialogs makes getLatestAlertDialog return the one this click
            // opened, not the one from the previous pass.
            ShadowAlertDialog.reset();
            shadowOf(screen).clickMenuItem(action);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.only_in_paid_version), shadowOf(dialog).getMessage().toString());
            // Dismissing with the negative button must leave the list untouched.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(0, list.getAdapter().getItemCount());
        }
        assertFalse(app.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS).contains("weardataselectedsubs"));

        ((Toolbar) screen.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // The toolbar's first child, clicked above, acts as its navigation button, and tapping it
        // has to finish the activity.
        assertTrue(screen.isFinishing());
    }
}
