/*
 * Debounces one runnable: each postWithDelay cancels a pending run, so only the latest request
 * fires, after delay milliseconds.
 */
package org.cylerix.dk.redfeed.shared;

import android.os.Handler;

public class RunnableDelayHandler extends Handler {
		private Runnable runnable;
		
		public RunnableDelayHandler(Runnable runnable) {
			this.runnable = runnable;
		}
		
		public void postWithDelay(int delay) {
			removeCallbacks(runnable);
			postDelayed(runnable, delay);
		}	
	}
