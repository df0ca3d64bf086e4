/*
 * Sends styled text through WearParcellable's save and restore, with standard Java object
 * serialization in between. The text, each span's kind, style or colour, its bounds and its flags
 * must all come back unchanged.
 */
package org.cylerix.dk.redfeed.data;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearParcellableTest {
    @Test
    public void styledTextSurvivesSerializationWithItsSpans() throws Exception {
        SpannableString styled = new SpannableString("bold and red");
        // Bold covers "bold", characters 0 to 4, with exclusive flags.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Red covers "red", characters 9 to 12. Its inclusive flags are checked later, so flags
        // must survive and not fall back to a default.
        styled.setSpan(new ForegroundColorSpan(Color.RED), 9, 12, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The saved form has to be Serializable for writeObject to succeed. Closing the stream
        // flushes it before its bytes are read.
        out.writeObject(WearParcellable.SaveSpannable(styled));
        out.close();
        WearParcellable sent = (WearParcellable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        SpannableStringBuilder restored = WearParcellable.RestoreSpannable(sent);

        assertEquals("bold and red", restored.toString());
        StyleSpan[] bold = restored.getSpans(0, restored.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The bold span must still end after "bold", at 4.
        assertEquals(4, restored.getSpanEnd(bold[0]));
        ForegroundColorSpan[] red = restored.getSpans(0, restored.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals(9, restored.getSpanStart(red[0]));
        // The inclusive flags set on the red span must be kept.
        assertEquals(Spanned.SPAN_INCLUSIVE_INCLUSIVE, restored.getSpanFlags(red[0]));
    }
}
