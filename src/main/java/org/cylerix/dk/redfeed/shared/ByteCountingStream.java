/*
 * Measures output size: bytes written are dropped and only counted. For example, write(buf, 0, 10)
 * followed by write(65) gives a count of 11.
 */
package org.cylerix.dk.redfeed.shared;

import java.io.OutputStream;

/**
 * Discards what is written and counts the bytes.
 */
public class ByteCountingStream extends OutputStream {

    private int byteCount;

    @Override
    public void write(int b) {
        byteCount++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        byteCount += len;
    }

    public int getByteCount() {
        return byteCount;
    }
}
