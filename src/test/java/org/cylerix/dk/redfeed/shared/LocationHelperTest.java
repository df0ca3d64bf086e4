/*
 * Checks LocationHelper with every provider known to the shadowed location manager switched off.
 * The caller must still get one initial callback with a null location before requestLocation
 * returns, because the flag is read straight after the call without any waiting.
 */
package org.cylerix.dk.redfeed.shared;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void withEveryProviderOffTheCallerHearsOfNoLocation() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is disabled, so no source of a location is left.
        for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
        final AtomicBoolean none = new AtomicBoolean();
        LocationHelper.getInstance(app).requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onInitialLocation(Location location) {
                none.set(location == null);
            }

            // Updates are ignored; only the initial callback is checked.
            @Override
            public void onLocationReceived(Location location) {
            }
        }, true);
        assertTrue(none.get());
    }
}
