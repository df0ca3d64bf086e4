/*
 * Records each span with its offsets in push order and sets them all, in that order, when
 * applySpans is called.
 */
package net.nightwhistler.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects spans while the text is built and sets them once it is complete.
 */
public class SpanStack {

	private final List<Object[]> spans = new ArrayList<Object[]>();

	public void pushSpan(Object span, int start, int end) {
		spans.add(new Object[] { span, start, end });
	}

	void applySpans(SpannableStringBuilder builder) {
		for (Object[] s : spans) {
			// Exclusive at both ends, so text later inserted at a span's edges stays outside it.
			builder.setSpan(s[0], (Integer) s[1], (Integer) s[2], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
