/*
 * Pairs a numeric id with a name; toString returns the name, so list widgets display it.
 */
package org.cylerix.dk.redfeed.data;

/**
 * Plain holder pairing a numeric id with a display name.
 */
public class IdNameData {
	public int id;
	public String name;

	public IdNameData(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
