package org.cylerix.dk.helpers;

import java.util.HashMap;

/**
 * Async result handler. Subclasses may add request headers and turn off the cache-busting
 * timestamp.
 */
abstract public class ResponseCallback {
	private HashMap<String,String> headers = new HashMap<String, String>();
	
	/**
	 * Called when response from server is available
	 * @param response Raw HTTP response from server, null if an error occured
	 */
	public abstract void onResult(Object response);
	
	/**
	 * Returns the live map. Entries added before the request is sent are applied after
	 * X-Requested-With.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}
	
	public boolean shouldAddTimestamp() {
		return true;
	}
	
}
