package org.cylerix.dk.redfeed.shared;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/*
 * Lets subclasses override only some methods of the listener
 */
public abstract class ImageLoadingAdapter implements ImageLoadingListener {

	/**
	 * Start and cancel are no-ops. Subclasses must still implement the remaining listener
	 * callbacks.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

}
