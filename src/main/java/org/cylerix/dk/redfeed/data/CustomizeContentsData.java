/*
 * Serializable record pairing a source and tag with a description, URL and their numeric ids.
 */
package org.cylerix.dk.redfeed.data;

import java.io.Serializable;

public class CustomizeContentsData implements Serializable {
	public int id;
	public String source;
	public String tag;
	public String description;
	public String url;
	public int sourceId;
	public int rssId;
	public int tagId;
}
