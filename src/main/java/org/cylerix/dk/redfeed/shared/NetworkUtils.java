package org.cylerix.dk.redfeed.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity checks based on the active network. Each check reports false when there is no
 * active network.
 */
public class NetworkUtils {
	
	/**
	 * Returns the active network.
	 * @return null if there is no active network, otherwise the NetworkInfo.
	 */
	public static NetworkInfo getActiveNetworkInfo(Context context) {		
    	// The system service is looked up on every call, and nothing is cached.
    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
    	return connectivityManager.getActiveNetworkInfo();
	}
	
	/**
	 * Fast and reliable check for network connection only, e.g. wifi, 3G, etc.
	 * but internet connection is not guaranteed.
	 * @return true if internet connection is likely, otherwise false.
	 */
	public static boolean isConnected(Context context) { 
		NetworkInfo ni = getActiveNetworkInfo(context);
    	// Only the link state is checked, so reaching the internet is not verified.
    	return (null != ni && ni.isConnected());
	}
	
	/**
	 * Fast and reliable check for WiFi connection only.
	 */	
	public static boolean isWifiConnected(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		return (null != ni && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	/**
	 * Fast and reliable check for mobile connection, e.g. 3G.
	 */	
	public static boolean isMobileConnected(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		return (null != ni && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE);
		
	}
	
	/**
	 * Determines if the internet connection is high throughput (fast). E.g. For
	 * operations to use more traffic (load higher resolution images)    
     * GPRS, EDGE, CDMA, 1xRTT and iDEN mobile connections count as slow.
	 */
	public static boolean isFastConnection(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		if(ni == null || !ni.isConnected()) {
			return false;
		}
		return isFastNetworkType(ni.getType(), ni.getSubtype());		
	}
	
	/**
	 * Only WiFi and mobile can count as fast. 2G-era subtypes are slow, while 3G, EVDO, HSPA and
	 * LTE are fast. Unlisted subtypes fall to default and count as slow.
	 */
	public static boolean isFastNetworkType(int type, int subType) {
		switch(type) {
			case(ConnectivityManager.TYPE_WIFI):
				return true;
			case(ConnectivityManager.TYPE_MOBILE):
				switch(subType) {
					case (TelephonyManager.NETWORK_TYPE_1xRTT):
					return false;
					case (TelephonyManager.NETWORK_TYPE_CDMA):
					return false;
					case (TelephonyManager.NETWORK_TYPE_EDGE):
					return false;
					case (TelephonyManager.NETWORK_TYPE_EVDO_0):  
					return true; 
					case (TelephonyManager.NETWORK_TYPE_EVDO_A):
					return true; 
					case (TelephonyManager.NETWORK_TYPE_GPRS):
					return false;
					case (TelephonyManager.NETWORK_TYPE_HSDPA):
					return true;
					case (TelephonyManager.NETWORK_TYPE_HSPA):
					return true;
					case (TelephonyManager.NETWORK_TYPE_HSUPA):
					return true;
					case (TelephonyManager.NETWORK_TYPE_UMTS):
					return true;
					case (TelephonyManager.NETWORK_TYPE_EHRPD):
					return true;  
					case (TelephonyManager.NETWORK_TYPE_EVDO_B): 
					return true; 
					case (TelephonyManager.NETWORK_TYPE_HSPAP):
					return true;
					case (TelephonyManager.NETWORK_TYPE_IDEN):
					return false;
					case (TelephonyManager.NETWORK_TYPE_LTE):    
					return true; 
					default:
					return false;
				}
		}
		// Reached for any network type other than WiFi or mobile.
		return false;
	}
}
