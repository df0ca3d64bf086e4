/*
 * fromHtml cleans the markup with HtmlCleaner, then a Walker visits the tag tree depth first. The
 * Walker appends text to one SpannableStringBuilder and records spans in a SpanStack, which sets
 * them only after the walk. Block tags owe line breaks that are written lazily, just before the
 * next real text, so the result has no leading or trailing blank lines. Whitespace is collapsed
 * everywhere except inside pre.
 */
package net.nightwhistler.htmlspanner;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.nightwhistler.htmlspanner.handlers.BlockQuoteHandler;
import net.nightwhistler.htmlspanner.handlers.CodeTextHandler;
import net.nightwhistler.htmlspanner.handlers.StrikeHandler;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Turns HTML into styled text: blocks are separated by line breaks, links become URLSpans, bold
 * and italic tags StyleSpans, and blockquote, code/pre and strike/del/s go to their handlers.
 */
public class HtmlSpanner {

	// compiled once: every tag of every rendered comment is matched against these
	private static final Pattern PARAGRAPH = Pattern.compile("p|blockquote|pre|ul|ol|h[1-6]|hr|table");
	private static final Pattern LINE = Pattern.compile("li|div|tr");
	private static final Pattern BOLD = Pattern.compile("b|strong|h[1-6]");
	private static final Pattern ITALIC = Pattern.compile("i|em");

	/**
	 * code and pre share one handler instance, as do strike, del and s.
	 */
	private final Map<String, TagNodeHandler> handlers = new HashMap<String, TagNodeHandler>();

	public HtmlSpanner() {
		TagNodeHandler code = new CodeTextHandler();
		TagNodeHandler strike = new StrikeHandler();
		handlers.put("blockquote", new BlockQuoteHandler());
		handlers.put("code", code);
		handlers.put("pre", code);
		handlers.put("strike", strike);
		handlers.put("del", strike);
		handlers.put("s", strike);
	}

	public static float ConvertDpToPixels(int dp) {
		// Multiplies by the system display density: 4 dp at density 2.0 gives 8.0 px.
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public Spannable fromHtml(String html) {
		HtmlCleaner cleaner = new HtmlCleaner();
		cleaner.getProperties().setDeserializeEntities(true);
		Walker walker = new Walker();
		walker.handle(cleaner.clean(html), false);
		// Offsets recorded during the walk stay valid because the walker only ever appends.
		walker.stack.applySpans(walker.text);
		return walker.text;
	}

	/** Line breaks a tag asks for around itself: 2 for paragraphs, 1 for lines, 0 inline. */
	private static int breaksAround(String tag) {
		if (PARAGRAPH.matcher(tag).matches()) {
			return 2;
		}
		return LINE.matcher(tag).matches() ? 1 : 0;
	}

	private class Walker {
		final SpannableStringBuilder text = new SpannableStringBuilder();
		final SpanStack stack = new SpanStack();
		// breaks owed after a block, written only when more text follows
		int pending;

		void flush() {
			if (text.length() > 0) {
				// Breaks are dropped while the text is empty. The post-decrement leaves pending at
				// -1, so it is reset below.
				while (pending-- > 0) {
					text.append('\n');
				}
			}
			pending = 0;
		}

		void handle(TagNode node, boolean pre) {
			String tag = node.getName();
			int breaks = breaksAround(tag);
			if (breaks > 0) {
				// Before a block, at least one break is owed if the text does not already end a
				// line. For abc<p>x, pending becomes 1 and flush appends one newline after abc,
				// then x follows; after the p closes, 2 breaks are owed.
				pending = Math.max(pending, text.length() > 0 && text.charAt(text.length() - 1) != '\n' ? 1 : 0);
			}
			flush();
			if (tag.equals("br")) {
				text.append('\n');
			} else if (tag.equals("li")) {
				text.append("\u2022 ");
			}
			// Taken after the bullet or br, so spans cover only the children's text.
			int start = text.length();
			// Once inside pre, all descendants keep their whitespace.
			boolean inPre = pre || tag.equals("pre");
			for (BaseToken child : node.getAllChildren()) {
				if (child instanceof TagNode) {
					handle((TagNode) child, inPre);
				} else if (child instanceof ContentNode) {
					append(((ContentNode) child).getContent(), inPre);
				}
			}
			int end = text.length();
			TagNodeHandler handler = handlers.get(tag);
			// code inside pre is already boxed by the pre
			if (handler != null && !(pre && tag.equals("code"))) {
				handler.handleTagNode(node, text, start, end, stack);
			} else if (tag.equals("a") && node.getAttributeByName("href") != null) {
				stack.pushSpan(new URLSpan(node.getAttributeByName("href")), start, end);
			} else if (BOLD.matcher(tag).matches()) {
				stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
			} else if (ITALIC.matcher(tag).matches()) {
				stack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
			}
			// max, not a sum: nested blocks that close together owe 2 breaks, not 4.
			pending = Math.max(pending, breaks);
		}

		void append(String content, boolean pre) {
			if (!pre) {
				content = content.replaceAll("\\s+", " ");
				// The leading space is dropped at the start of the text, after a block, or after
				// whitespace. So for "a <b> b</b>", the b's content " b" becomes "b" and the
				// result has one space.
				if (pending > 0 || text.length() == 0 || Character.isWhitespace(text.charAt(text.length() - 1))) {
					content = content.startsWith(" ") ? content.substring(1) : content;
				}
			}
			// Empty content does not flush, so owed breaks wait for real text.
			if (content.length() > 0) {
				flush();
				text.append(content);
			}
		}
	}
}
