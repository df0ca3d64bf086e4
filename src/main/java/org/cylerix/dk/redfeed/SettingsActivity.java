/*
 * Shows the app's preference screen. onCreate installs a toolbar whose tinted up arrow finishes
 * the activity, then places a SettingsFragment in the container, and that fragment inflates its
 * entries from the preferences XML resource.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

/**
 * The settings screen; its values go to the default shared preferences, where the app reads them.
 * A new theme applies to the screens opened after the change.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(R.string.menu_main_settings);

        // Runs only on first creation. After a recreate, such as a rotation, the fragment manager
        // has already restored the fragment, and replacing it would discard its restored state.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(R.id.activity_settings_container, new SettingsFragment()).commit();
    }

    /**
     * Public and static so the framework can re-create it through its no-argument constructor.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
