/*
 * Marks the node's whole text range with a strikethrough span, pushed through the span stack like
 * the other handlers.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

public class StrikeHandler extends TagNodeHandler {
	
	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder,
			int start, int end, SpanStack spanStack){
	 		spanStack.pushSpan( new StrikethroughSpan(), start, end );

		}
	
}
