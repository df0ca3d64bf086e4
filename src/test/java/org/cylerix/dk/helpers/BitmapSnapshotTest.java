/*
 * Checks that a BitmapSnapshot restored by readState writes back a stream whose PNG preview still
 * decodes to the same pixels. The test builds the stream by hand in the field order the snapshot
 * reads (a String, two ints, then a PngData), feeds it to readState, then reads writeState's
 * output back in that same order.
 */
package org.cylerix.dk.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapSnapshotTest {

    @Test
    public void restoredSnapshotKeepsItsPreview() throws Exception {
        // A 4×3 all-red bitmap means any pixel checked later must come out red if the PNG bytes
        // survived both passes.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapSnapshot.PngData preview = new BitmapSnapshot.PngData();
        preview.pngBytes = png.toByteArray();
        // The write order here (name, width 4, height 3, preview) must match what readState reads,
        // or it would read the wrong types.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(saved);
        out.writeObject("page");
        out.writeInt(4);
        out.writeInt(3);
        out.writeObject(preview);
        out.close();

        BitmapSnapshot snapshot = new BitmapSnapshot();
        snapshot.readState(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        ObjectOutputStream rewritten = new ObjectOutputStream(again);
        snapshot.writeState(rewritten);
        rewritten.close();

        // The two ints are read and dropped only to reach the PngData that follows them in the
        // stream.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(again.toByteArray()));
        assertEquals("page", in.readObject());
        in.readInt();
        in.readInt();
        byte[] bytes = ((BitmapSnapshot.PngData) in.readObject()).pngBytes;
        // Pixel (2, 1) lies inside the 4×3 image, so a preview that was lost or re-encoded
        // differently would decode to a different colour or fail.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(2, 1));
    }
}
