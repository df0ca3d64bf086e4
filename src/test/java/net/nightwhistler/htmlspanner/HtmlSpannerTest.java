/*
 * Checks HtmlSpanner on known HTML: the plain text it yields and which text each span type covers,
 * shown by spanned as bracketed runs. The second test draws spans onto a real bitmap under native
 * graphics to check border colour and that the shared Paint keeps its style.
 */
package net.nightwhistler.htmlspanner;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;

import net.nightwhistler.htmlspanner.spans.BorderedSpan;
import net.nightwhistler.htmlspanner.spans.LeftBorderSpan;
import net.nightwhistler.htmlspanner.style.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class HtmlSpannerTest {

    /**
     * Joins the covered text of each span of the type in brackets, e.g. "[this]"; an empty string
     * means no such span.
     */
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

        // Entities are decoded, block elements are separated by blank lines, and the code's double
        // space and trailing newline are kept.
        assertEquals("See this & old\n\nquoted\n\nint  x = 1;\n", text.toString());
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("[this]", spanned(text, URLSpan.class));
        // There is exactly one link, so links[0] is it.
        assertEquals("https://example.com/x", links[0].getURL());
        assertEquals("[old]", spanned(text, StrikethroughSpan.class));
        assertEquals("[quoted]", spanned(text, LeftBorderSpan.class));
        assertEquals("[int  x = 1;\n]", spanned(text, BorderedSpan.class));
    }

    /** A code box shows its border over its background, and a quote's border leaves the text paint filling. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bordersAreDrawnOverTheBoxAndLeaveThePaintAsItWas() {
        String code = "int x = 1;";
        BorderedSpan box = new BorderedSpan(2, 0, 4, Color.YELLOW, Color.BLUE, null, 0, code.length());
        Paint paint = new Paint();
        paint.setTextSize(20);
        // Measures before drawing, in the order a text view would call the span.
        box.getSize(paint, code, 0, code.length(), null);
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap), code, 0, code.length(), 10, 10, 30, 40, paint);
        // Pixel (30, 10) lies on the top edge of the box drawn from top 10.
        assertEquals(Color.BLUE, bitmap.getPixel(30, 10));

        // Set to FILL first, so the later check shows whether drawing left the style changed.
        paint.setStyle(Paint.Style.FILL);
        new LeftBorderSpan(new Style(), 0, 6, false).drawBackground(new Canvas(bitmap), paint, 0, 200, 0, 15, 20, "quoted", 0, 6, 0);
        assertEquals(Paint.Style.FILL, paint.getStyle());
    }
}
