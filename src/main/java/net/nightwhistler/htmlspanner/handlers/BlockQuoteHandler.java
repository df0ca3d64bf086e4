/*
 * Styles a block quote's text range by pushing three spans onto the span stack: a left border
 * line, a 4dp leading indent and a gray text colour. The border comes from a Style with a 4dp
 * margin and a 2dp border width. That span gets usecolour false, so it draws with the paint's
 * current colour and fills no background.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.spans.LeftBorderSpan;
import net.nightwhistler.htmlspanner.spans.LeftMarginSpan;
import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleValue;

import org.htmlcleaner.TagNode;

public class BlockQuoteHandler extends TagNodeHandler {

    /**
     * Set once per handler instance, so every quote it handles gets this same gray.
     */
    int color = Color.parseColor("#999999");
	
	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder,
			int start, int end, SpanStack spanStack){

		Style style = new Style();
		style.setMarginLeft(new StyleValue((int)HtmlSpanner.ConvertDpToPixels(4)));
		style.setBorderWidth(new StyleValue((int)HtmlSpanner.ConvertDpToPixels(2)));
		
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        LeftMarginSpan leftMarginSpan = new LeftMarginSpan(4);
	   
		spanStack.pushSpan(new LeftBorderSpan(style,start,end,false), start, end);  
		
		// The indent starts one character in, and this check keeps start + 1 from passing end when
		// the node has no text (start equal to end).
		if ( end > start ) {
			spanStack.pushSpan( leftMarginSpan, start + 1, end);
		}		
		
		spanStack.pushSpan( colorSpan, start, end );		

	}

}
