/*
 * An int length whose unit is always PX; getFloatValue gives the same number widened, so 3 reads
 * as 3.0f.
 */
package net.nightwhistler.htmlspanner.style;

/**
 * A length with its unit.
 */
public class StyleValue {

	public enum Unit { PX }

	private final int value;

	public StyleValue(int value) {
		this.value = value;
	}

	public Unit getUnit() {
		return Unit.PX;
	}

	public int getIntValue() {
		return value;
	}

	public float getFloatValue() {
		return value;
	}
}
