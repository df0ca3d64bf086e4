/*
 * Writes the Content-Disposition and Content-Type headers in UTF-8, using the field name as the
 * filename too, then a blank line and the raw bytes unchanged.
 */
package org.cylerix.dk.helpers.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A part carrying file bytes under a form field name.
 */
public class FilePart extends ContentPart {

	private final byte[] data;

	public FilePart(byte[] data, String name, String contentType) throws IOException {
		super(name, contentType);
		this.data = data;
	}

	@Override
	void writeTo(OutputStream out) throws IOException {
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n"
				+ "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
		out.write(data);
	}
}
