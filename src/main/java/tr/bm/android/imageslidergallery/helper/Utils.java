/*
 * Holds a Context and reads the current display width in pixels from its resources on each call.
 */
package tr.bm.android.imageslidergallery.helper;

import android.content.Context;

public class Utils {

	private final Context context;

	public Utils(Context context) {
		this.context = context;
	}

	/** Width of the screen in pixels. */
	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
