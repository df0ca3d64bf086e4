/*
 * Builds the whole body into a byte array in the constructor and serves that array as an HTTP
 * entity. So it is repeatable, has a known length, and each getContent returns a fresh stream over
 * the same bytes.
 */
package org.cylerix.dk.helpers.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request entity made of the given parts (null parts are skipped).
 */
public class MultipartBody extends AbstractHttpEntity {

	private final byte[] body;

	public MultipartBody(ContentPart[] parts) {
		// Built in hex from the clock and a random double, so it is unlikely to occur inside part
		// data.
		String boundary = "----" + Long.toHexString(System.nanoTime()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (ContentPart part : parts) {
				if (part == null) {
					continue;
				}
				out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
				part.writeTo(out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing delimiter ends with two dashes.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// The writes are declared to throw IOException, which is rethrown unchecked so the
			// constructor needs no throws clause.
			throw new IllegalStateException(e);
		}
		body = out.toByteArray();
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return body.length;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(body);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(body);
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
