/*
 * Boxes a code element's text range with three spans pushed over the same range: a BorderedSpan
 * that paints a background, border lines and the text, a span that makes each line taller, and a
 * 1dp leading indent.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.spans.BorderedSpan;
import net.nightwhistler.htmlspanner.spans.LeftMarginSpan;
import net.nightwhistler.htmlspanner.spans.VerticalPaddingSpan;

import org.htmlcleaner.TagNode;

public class CodeTextHandler extends TagNodeHandler {
	
	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder,
			int start, int end, SpanStack spanStack){
	
		// Arguments: a 2dp border width, no horizontal padding, a 4 pixel vertical text offset,
		// fixed background and border colours, and no text colour override; start and end let the
		// span draw top and bottom borders only on the first and last segments.
		BorderedSpan borderedSpan = new BorderedSpan((int)HtmlSpanner.ConvertDpToPixels(2), 0, 4, Color.parseColor("#F9F9CA"), Color.parseColor("#EEEED2"),null,start,end);
		// The span doubles 4, so each covered line gains 8 pixels of height.
		VerticalPaddingSpan verticalPaddingSpan = new VerticalPaddingSpan(4);
		LeftMarginSpan leftMarginSpan = new LeftMarginSpan(1);
		 
		spanStack.pushSpan( borderedSpan, start , end );
		spanStack.pushSpan( verticalPaddingSpan, start, end );	
		spanStack.pushSpan( leftMarginSpan, start, end );		
 		
	}
	
}
