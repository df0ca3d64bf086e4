/*
 * MultipartBody writes the boundary before each part and a CRLF after it, and writeTo supplies the
 * headers and payload in between. Because writeTo is package-private, it can only be implemented
 * within this package.
 */
package org.cylerix.dk.helpers.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: its field name, content type and bytes.
 */
public abstract class ContentPart {

	protected final String name;
	protected final String contentType;

	protected ContentPart(String name, String contentType) {
		this.name = name;
		this.contentType = contentType;
	}

	/** Writes the part's headers (after the boundary line) and content. */
	abstract void writeTo(OutputStream out) throws IOException;
}
