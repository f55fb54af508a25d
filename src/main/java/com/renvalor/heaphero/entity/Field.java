/*
 * An immutable, serializable link from a named field to the address of another unit; isStatic
 * tells a static field from an instance one.
 */
package com.renvalor.heaphero.entity;

import java.io.Serializable;

/**
 * A field (or array element) of a heap dump unit that refers to the unit at address.
 */
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String	name;
	private final String	address;
	private final boolean	isStatic;

	public Field(final String name, final String address, final boolean isStatic) {
		this.name		= name;
		this.address	= address;
		this.isStatic	= isStatic;
	}

	public String getName() {
		return this.name;
	}

	public String getAddress() {
		return this.address;
	}

	public boolean isStatic() {
		return this.isStatic;
	}

	@Override
	public String toString() {
		// Gives "name=address", for example "next=A" for a field named next that points at address
		// A.
		return this.name + "=" + this.address;
	}
}
