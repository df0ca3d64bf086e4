/*
 * HtmlSpanner calls this after the tag's children are appended and expects spans pushed onto
 * spanStack rather than set directly.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

/**
 * Turns one tag into spans over its text, which runs from start to end in the builder.
 */
public abstract class TagNodeHandler {

	public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack);
}
