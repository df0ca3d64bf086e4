package org.cylerix.dk.redfeed.data;

/**
 * Plain holder pairing a numeric id with a display name.
 */
public class CategoryData {
	public int id;
	public String name;

	public CategoryData(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
