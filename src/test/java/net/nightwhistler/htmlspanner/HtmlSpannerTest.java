package net.nightwhistler.htmlspanner;

import static org.junit.Assert.assertEquals;

import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;

import net.nightwhistler.htmlspanner.spans.BorderedSpan;
import net.nightwhistler.htmlspanner.spans.LeftBorderSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlSpannerTest {

    private static String spanned(Spannable text, Class<?> type) {
        StringBuilder out = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), type)) {
            out.append('[').append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(']');
        }
        return out.toString();
    }

    @Test
    public void fromHtmlGivesHandlerSpansAndLinks() {
        Spannable text = new HtmlSpanner().fromHtml("<p>See <a href=\"https://example.com/x\">this</a> &amp; <del>old</del></p>\n"
                + "<blockquote>\n<p>quoted</p>\n</blockquote>\n<pre><code>int  x = 1;\n</code></pre>\n");

        assertEquals("See this & old\n\nquoted\n\nint  x = 1;\n", text.toString());
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("[this]", spanned(text, URLSpan.class));
        assertEquals("https://example.com/x", links[0].getURL());
        assertEquals("[old]", spanned(text, StrikethroughSpan.class));
        assertEquals("[quoted]", spanned(text, LeftBorderSpan.class));
        assertEquals("[int  x = 1;\n]", spanned(text, BorderedSpan.class));
    }
}
