/*
 * Routes taps inside a TextView's text. A tap on a link span is dispatched, and a tap anywhere
 * else is passed on as a click of the list row that holds the TextView. URL links go to
 * GenericRedditOps.handleUrl first. If that does not handle them, a shared preference decides
 * between building a MediaProvider for ContentActivity, running the span's own click, or calling
 * Defaults.showWebDialog. One shared instance comes from getInstance, and the cursor is put at the
 * end of the text on setup and on most focus changes.
 */
package org.cylerix.dk.redfeed.shared;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.cylerix.dk.redfeed.ContentActivity;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;

public class ClickableLinkMovement extends LinkMovementMethod {

	private static ClickableLinkMovement instance;	
	
	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static ClickableLinkMovement getInstance() {
		if(null == instance) {
			instance = new ClickableLinkMovement();
		}
		return instance;
	}
	
	@Override
	public boolean canSelectArbitrarily () {
		return true;
	}

	@Override
	public void initialize (TextView widget, Spannable text) {
		Selection.setSelection(text, text.length());
	}

	@Override
	public void onTakeFocus (TextView widget, Spannable text, int direction) {
		// When focus arrives forward or downward and a layout already exists, the current
		// selection is kept. Any other direction, or a missing layout, moves the cursor to the
		// end.
		if ((direction & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
			if (widget.getLayout() == null) {
				Selection.setSelection(text, text.length());
			}
		} else {
			Selection.setSelection(text, text.length());
		}
	}

	@Override
	protected boolean up(TextView widget, Spannable buffer) {
		boolean rv = super.up(widget, buffer);
		// When super.up returns false, the same ancestor walk as in onTouchEvent finds the row and
		// clicks it.
		if(!rv) {
			// Not clicked on link. Forward to parent layout
			ViewGroup parent = (ViewGroup)widget.getParent();
			// Climbs until the current group's parent is a RecyclerView or ListView, which makes
			// the current group the row itself, or until the top of the hierarchy is reached.
			while(null != parent && null != parent.getParent() && parent.getParent() instanceof RecyclerView == false && parent.getParent() instanceof ListView == false) {
				parent = (ViewGroup)parent.getParent();
			}
			if(null != parent) {
		    	// Sound effects are switched off only around the forwarded click and restored
		    	// right after it.
		    	parent.setSoundEffectsEnabled(false);
		    	parent.callOnClick();
		    	parent.setSoundEffectsEnabled(true);
			}
		}
		return rv;
	}	
	
	@Override
	public boolean onTouchEvent (TextView widget, Spannable buffer, MotionEvent event)
	{
	    int action = event.getAction();

	    if (action == MotionEvent.ACTION_UP ||
	        action == MotionEvent.ACTION_DOWN) {
	        int x = (int) event.getX();
	        int y = (int) event.getY();

	        // Converts view coordinates to layout coordinates. A tap at x=50 with 10px of left
	        // padding and scrollX 20 maps to x=60 in the text layout.
	        x -= widget.getTotalPaddingLeft();
	        y -= widget.getTotalPaddingTop();

	        x += widget.getScrollX();
	        y += widget.getScrollY();

	        Layout layout = widget.getLayout();
	        int line = layout.getLineForVertical(y);
	        int off = layout.getOffsetForHorizontal(line, x);

	        // A zero-length range returns the spans covering the tapped character offset, and only
	        // the first of them is used.
	        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

	        if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP ) {	
					
					if(link[0] instanceof URLSpan) { //using the url?
						URLSpan urlSpan = (URLSpan) link[0];					
						String url = urlSpan.getURL();
										
						if(GenericRedditOps.handleUrl(widget.getContext(), url)) { //recognized by reddit api?
							return true; //yep, done!
						}
						else {//not a reddit link. Show the media player or open the browser
							// Any exception from the provider lookup or the launch is swallowed,
							// so the tap is consumed with no visible action.
							try {
								MediaProvider mp = MediaProvider.GetMediaProvider(widget.getContext(), url);
								// An unset preference counts as true, so by default internal media
								// opens in ContentActivity and other links use the span's click.
								if(PreferenceManager.getDefaultSharedPreferences(widget.getContext()).getBoolean("today_widget_settings_content_open_comment_urls_on_external_browser", true)) {
									if(mp.openInternal) {
										Intent myIntent = new Intent(widget.getContext(), ContentActivity.class);
										myIntent.putExtra("mediaProvider", mp);
										widget.getContext().startActivity(myIntent);
									}
									else {
										// For a URLSpan this is the span's default click, which
										// opens the URL through an intent.
										link[0].onClick(widget);
									}
								}
								else {
									Defaults.showWebDialog(widget.getContext(), url);
								}
						 	}
						 	catch(Exception e) {} //fail silently
						}
					}
					else if(link[0] instanceof ClickableSpan){
						//do not unselect
						link[0].onClick(widget);
						return true;
					}
	                
	            } else if (action == MotionEvent.ACTION_DOWN) {
	            	// ACTION_DOWN highlights the link's whole range so the press shows; the click
	            	// itself waits for ACTION_UP.
	            	Selection.setSelection(buffer,
	                               buffer.getSpanStart(link[0]),
	                               buffer.getSpanEnd(link[0]));
	            }

	            // Both DOWN and UP on a link are consumed, so the row never sees them.
	            return true;
	        }
	    }
	    //when no text selected in the webview, the link is handled as empty text not possible to select. 
	    //So, we need to propagate the event to parent layout
	    if(event.getAction() == MotionEvent.ACTION_UP ) {	    	 
	    	// The tap was outside any link, so the row gets the click, and false is returned
	    	// because the event is not consumed here.
	    	ViewGroup parent = (ViewGroup)widget.getParent();
			while(null != parent && null != parent.getParent() && parent.getParent() instanceof RecyclerView == false && parent.getParent() instanceof ListView == false) {
				parent = (ViewGroup)parent.getParent();
			}
			if(null != parent) {
		    	parent.setSoundEffectsEnabled(false);
		    	parent.callOnClick();
		    	parent.setSoundEffectsEnabled(true);
			}
			return false;
	    	
	    }
	    return false;
	}
}
