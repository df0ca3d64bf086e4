/*
 * Generic holder for a list of content items, starting as an empty ArrayList.
 */
package org.cylerix.dk.redfeed.data;

import java.util.ArrayList;
import java.util.List;

public class NewsViewData<T> {
	public List<T> lstContent = new ArrayList<T>();
}
