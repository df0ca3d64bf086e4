/*
 * Indents every line it covers, the first line and later lines alike, by a fixed gap and draws
 * nothing in that margin.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class LeftMarginSpan implements LeadingMarginSpan {

	private int gap = 0;
	/**
	 * @param margin - left margin in dp, converted to pixels
	 */
	public LeftMarginSpan(int margin) {
		// Converted once here, so the gap stays fixed for the life of the span.
		this.gap =  (int)HtmlSpanner.ConvertDpToPixels(margin);
	}

	public int getLeadingMargin(boolean first) {
		return this.gap;
	}

	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, 
							int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
	}
}
