package org.cylerix.dk.redfeed.shared;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Process-wide helper around LocationManager. The provider chosen last is shared by every caller.
 */
public class LocationHelper {
	private static LocationHelper instance;
	private final Context context;
	LocationManager locationManager;
	private String provider;

	private LocationHelper(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * The first caller's context is kept in a static field for the life of the process, and later
	 * arguments are ignored. This is not synchronized.
	 */
	public static LocationHelper getInstance(Context context) {
		if(null == instance) {
			instance = new LocationHelper(context);									
		}
		return instance;
	}	
	
	public LocationManager getLocationManager() {
		return locationManager;
	}
	
	public boolean isProviderEnabled(String provider) {		
		return locationManager.isProviderEnabled(provider);		
	}
	
	public void openLocationSettings() {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * When requestUpdates is true, continuous updates follow the
	 * initial fix. When false, only the last known location is delivered.
	 */
	public void requestLocation(LocationCallback callback, boolean requestUpdates) {
		if(null != callback) {
			 
			// Get a default best location provider.
			Criteria criteria = new Criteria();			
			// Empty criteria accept any provider. The result is limited to enabled providers and
			// is null when none are enabled: then the caller gets no location and no updates.
			provider = locationManager.getBestProvider(criteria, true);
			if(null == provider) {
				callback.onInitialLocation(null);
				return;
			}
			useProvider(provider, callback, requestUpdates);
		}
	}

	public void useProvider(String provider, LocationCallback callback, boolean requestUpdates) {		
		if(null != callback) {			
			// Stored so that startLocationUpdates and requestUpdates use the same provider.
			this.provider = provider;

        	// Get the last known location immediately.
			callback.location = locationManager.getLastKnownLocation(provider);
			callback.onInitialLocation(callback.location);

			// Request continous location updates.
			if(requestUpdates) {
				requestUpdates(callback);
			}
		}
	}
	
	public void requestUpdates(LocationCallback callback) {
		startLocationUpdates(callback, false);
	}
	
	/**
	 * Needs a provider set by a previous requestLocation or useProvider call. Continuous updates
	 * come at most every 1000 ms and after at least 1 m of movement.
	 */
	public void startLocationUpdates(LocationCallback callback, boolean singleUpdate) {
		if(singleUpdate) {
			locationManager.requestSingleUpdate(provider, callback, Looper.myLooper());
		}
		else {
			// Register for continual updates.
			locationManager.requestLocationUpdates(provider, /*updateTime*/1000, /*updateDistance*/1, callback);
		}
	}	

	/**
	 * The same callback instance that was registered must be passed here.
	 */
	public void stopUpdates(LocationCallback callback) {
		locationManager.removeUpdates(callback);
	}
		
	
	/**
	 * The location field only holds the initial fix. Later updates go to onLocationReceived
	 * without changing the field.
	 */
	public abstract static class LocationCallback implements LocationListener {	
		public Location location;
		
		public abstract void onInitialLocation(Location location);
		
		public abstract void onLocationReceived(Location location);
		
		@Override
		public void onLocationChanged(Location location) {		
			onLocationReceived(location);			
		}

	    @Override
	    public void onProviderDisabled(String provider) {
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }
	}
}
