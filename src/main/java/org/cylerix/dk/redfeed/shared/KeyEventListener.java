package org.cylerix.dk.redfeed.shared;

import android.view.KeyEvent;

/**
 * Same shape as View.OnKeyListener, but without the view argument.
 */
public interface KeyEventListener {
	/**
	 * Listener for key events.
	 */
	public boolean onKeyEvent(int keyCode, KeyEvent event);
}
