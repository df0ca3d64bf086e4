/*
 * Makes each covered line taller by twice the given padding in pixels by moving the font descent
 * down.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class VerticalPaddingSpan implements LineHeightSpan {

	private final int topBottom;	

	// top bottom padding
	public VerticalPaddingSpan(int padding) {
		this.topBottom = padding *2;
	}

	public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {

		// Ascent -20, descent 5 and padding 4 give -20 + 8 + 25 = 13, so the line grows by 8
		// pixels, all of it below the text.
		fm.descent = fm.ascent + topBottom + Math.abs(fm.descent-fm.ascent);
			
	}

}
