/*
 * An immutable value holder: the constructor takes all four values as ready-to-show strings and
 * the getters return them unchanged, so any number formatting happens before an Entity is built.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * One row of an API summary list (large classes, duplicates, boxed numbers): the class name or
 * value, its count, and its size and share of the heap as preformatted strings.
 */
public class Entity {
	private String name;
	private String count;
	private String size;
	private String percentage;

	public Entity(String name, String count, String size, String percentage) {
		this.name = name;
		this.count = count;
		this.size = size;
		this.percentage = percentage;
	}

	public String getName() {
		return name;
	}

	public String getCount() {
		return count;
	}

	public String getSize() {
		return size;
	}

	public String getPercentage() {
		return percentage;
	}
}
