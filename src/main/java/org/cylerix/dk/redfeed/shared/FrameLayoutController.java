package org.cylerix.dk.redfeed.shared;

import android.widget.FrameLayout;

/**
 * Allows common creation of controllers. Design agnostic
 */
public interface FrameLayoutController {
	
	/**
	 * Show this controller in the FrameLayout argument instead. 
	 * Old controllers in the FrameLayout is removed before new controller is added.
	 */
	public void showIn(FrameLayout frameLayout);
	
	/**
	 * If this controller is shown.
	 */
	public boolean isShown();	
}
