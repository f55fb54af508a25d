/*
 * Base type for heap dump units that keeps the address, class id, shallow size, outgoing
 * references and a free-text description, and leaves each subclass to report its kind. Identity
 * rests on the address alone: equals and hashCode use only the address, so two units read at the
 * same address collide in sets and maps. compareTo orders units by shallow size, largest first,
 * for sorting lists of units.
 */
package com.renvalor.heaphero.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One unit of a parsed heap dump: an object, an array, a class or a GC root, identified by its
 * address. Units are equal when their addresses are equal, and sort largest shallow size first.
 */
public abstract class MemoryUnit implements Serializable, Comparable<MemoryUnit> {

	private static final long serialVersionUID = 1L;

	/** Children sizes for a unit that has no children (degrees 1, 2 and 3). */
	public static final long[] NO_CHILDREN = new long[]{0, 0, 0};

	public enum MemoryUnitType {
		OBJ, ARR, CLASS, ROOT
	}

	protected String			address;
	protected int				classId;
	protected int				trace;
	protected long				size;	// shallow size
	/**
	 * Null until the first addField or setReferences, so readers must handle a unit with no
	 * reference list.
	 */
	private List<Field>			references;
	private String				desc;

	public MemoryUnit() {
	}

	public MemoryUnit(final String address, final int classId) {
		this.address = address;
		this.classId = classId;
	}

	public abstract MemoryUnitType getType();

	public String getAddress() {
		return this.address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public int getClassId() {
		return this.classId;
	}

	/**
	 * Stores the class id (an index into the dump's class dictionary).
	 */
	public void setClassName(final int classId) {
		this.classId = classId;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public int getTrimmedFieldCount() {
		return 0;
	}

	public long getRetainedSize() {
		return 0;
	}

	/**
	 * @return the fields of this unit that refer to other units, or null if it has none.
	 */
	public List<Field> getReferences() {
		return this.references;
	}

	public void setReferences(final List<Field> references) {
		this.references = references;
	}

	public void addField(final Field field) {
		// Created lazily with room for four entries, so units without references carry no list.
		if (this.references == null) {
			this.references = new ArrayList<>(4);
		}
		this.references.add(field);
	}

	/**
	 * @return the name of the first field of this unit that points at targetAddress, or null.
	 */
	public String getFieldName(final String targetAddress) {
		if (this.references == null || targetAddress == null) {
			return null;
		}
		// Scans in insertion order, so when two fields point at the same address, the name of the
		// one added first is returned.
		for (final Field field : this.references) {
			if (targetAddress.equals(field.getAddress())) {
				return field.getName();
			}
		}
		return null;
	}

	/**
	 * Appends text to the description shown with the unit.
	 */
	public void addToDesc(final String text) {
		// No separator is added: adding "a" and then "b" gives "ab".
		this.desc = (this.desc == null) ? text : this.desc + text;
	}

	public String getDesc() {
		return this.desc;
	}

	@Override
	public int compareTo(final MemoryUnit other) {
		// The arguments are swapped to sort in descending order: for sizes 10 and 20, the 20-byte
		// unit comes first.
		return Long.compare(other.getSize(), this.getSize());
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MemoryUnit)) {
			return false;
		}
		final String otherAddress = ((MemoryUnit) other).address;
		// Two units that both lack an address count as equal, which matches hashCode returning 0
		// for a null address.
		return this.address == null ? otherAddress == null : this.address.equals(otherAddress);
	}

	@Override
	public int hashCode() {
		return this.address == null ? 0 : this.address.hashCode();
	}
}
