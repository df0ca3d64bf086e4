package org.cylerix.dk.redfeed.data;

import java.io.Serializable;

/**
 * <b>Class : CommonData</b><br/>
 * Bundle for common data of a news
 * 
 * @category data
 */
public class CommonData implements Serializable{
	/**
	 * Any value stored in reserved3 must itself be serializable for this object to serialize.
	 */
	public int type;
	public String id;
	public String image;
	public String author;
	public String date;
	public String title;
	public String summary;
	public String link;
	public String content;
	public Object reserved3;
	public String reserved2;
	public Integer reserved1;
	
}
