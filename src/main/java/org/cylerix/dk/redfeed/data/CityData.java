/*
 * City id and name pair whose string form is just the name.
 */
package org.cylerix.dk.redfeed.data;

public class CityData {
	public String id;
	public String name;

	@Override
	public String toString() {
		return this.name;
	}
}
