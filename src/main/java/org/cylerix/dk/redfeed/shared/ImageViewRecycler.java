/*
 * Tracks registered ImageViews and frees their bitmaps. recycleView recycles one view's bitmap,
 * including a RoundedCornerDrawable's source bitmap, and removes the view from the list.
 * recycleAll clears every registered view but keeps the list.
 */
package org.cylerix.dk.redfeed.shared;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageViewRecycler {

	private ArrayList<ImageView> views = new ArrayList<ImageView>();
		
    public ImageViewRecycler() {
	}

	public void recycleAll() {
		for(ImageView v : views) {
			if(null != v.getDrawable()) {
		    	Bitmap b = null;
		    	if(v.getDrawable() instanceof BitmapDrawable) {
		    		b = ((BitmapDrawable)v.getDrawable()).getBitmap();
		    	}
		    	
		    	if(null != b) {
		    		// Recycling frees the pixel memory. The drawable is then detached so the view
		    		// does not draw a recycled bitmap.
		    		b.recycle();
		    	}
		    	
		    	v.getDrawable().setCallback(null);
		    	v.setImageDrawable(null);
			}
		}
    }
    
	public void recycleView(ImageView v) {
		if(null != v.getDrawable()) {
	    	Bitmap b = null;
	    	if(v.getDrawable() instanceof BitmapDrawable) {
	    		b = ((BitmapDrawable)v.getDrawable()).getBitmap();
	    	}
	    	
	    	if(v.getDrawable() instanceof SelectableRoundedImageView.RoundedCornerDrawable) {
	    		b = ((SelectableRoundedImageView.RoundedCornerDrawable)v.getDrawable()).getSourceBitmap();
	    	}
	    	
	    	if(null != b) {
	    		b.recycle();
	    	}	    	
	    	v.setImageDrawable(null);
		}
		views.remove(v);
	}
	
	public void registerView(String path, ImageView v) {
		views.add(v);		
	}

}
