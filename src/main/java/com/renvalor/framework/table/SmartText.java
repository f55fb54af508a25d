/*
 * Pairs a text with a Decorator; the one-argument constructor leaves the decorator null.
 */
package com.renvalor.framework.table;

/**
 * A piece of text in a SmartTable (a cell or a headline), with an optional Decorator.
 */
public class SmartText {

	private String text;

	private Decorator decorator;

	public SmartText(String text) {
		this.text = text;
	}

	public SmartText(String text, Decorator decorator) {
		this.text = text;
		this.decorator = decorator;
	}
}
