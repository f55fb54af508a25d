/*
 * Mutable holder for the icon type, tooltip, image and highlight colour used to decorate a
 * SmartTable; fields stay null until a constructor or setter assigns them.
 */
package com.renvalor.framework.table;

/**
 * Use this class to decorate SmartTable with a predefined icon/image
 *
 */
public class Decorator {

	private IconType icon;
	private String toolTip;
	private String image;

	private String highlightColor;

	/**
	 * Two icon levels are available.
	 */
	public enum IconType {
		WARNING, DANGER
	}

	public Decorator() {
	}

	public Decorator(IconType iconType) {
		this.icon = iconType;
	}

	public Decorator(IconType iconType, String toolTip) {
		this.icon = iconType;
		this.toolTip = toolTip;
	}

	public IconType getIcon() {
		return icon;
	}

	public void setIcon(IconType icon) {
		this.icon = icon;
	}

	public String getTooltip() {
		return toolTip;
	}

	/**
	 * Writes the same field that getTooltip reads.
	 */
	public void setToolltip(String text) {
		this.toolTip = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(String highlightColor) {
		this.highlightColor = highlightColor;
	}

}
