/*
 * Plain holder of nullable box properties, with lengths as StyleValue and colours as boxed ints.
 * Only margin and border width can be set through this class, and a getter returns null for
 * anything never set.
 */
package net.nightwhistler.htmlspanner.style;

/**
 * Box style of a block: left margin, border width and colours (null when not set).
 */
public class Style {

	private StyleValue marginLeft;
	private StyleValue borderWidth;
	private Integer backgroundColor;
	private Integer borderColor;

	public StyleValue getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(StyleValue marginLeft) {
		this.marginLeft = marginLeft;
	}

	public StyleValue getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(StyleValue borderWidth) {
		this.borderWidth = borderWidth;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public Integer getBorderColor() {
		return borderColor;
	}
}
