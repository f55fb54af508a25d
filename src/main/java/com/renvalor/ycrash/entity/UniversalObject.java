/*
 * A record holder whose values are addressed by slot index: slots can be filled in any order, and
 * reading past the end returns null.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of a storage-file table (LocalStorageDAO): an id and its values by slot. Stored as
 * JSON through Gson.
 */
public class UniversalObject {

	private Integer id;
	private List<String> values = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Puts the value into the slot, growing the list with nulls up to it.
	 */
	public void addListValue(int index, String value) {
		if (values == null) {
			values = new ArrayList<>();
		}
		// Pads with nulls so that set never meets a gap; an empty list and index 2 give [null,
		// null, value], while a negative index still throws.
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	/**
	 * @return the slot's value, or null when the slot was never set.
	 */
	public String getListValue(int index) {
		if (values == null || index < 0 || index >= values.size()) {
			return null;
		}
		return values.get(index);
	}

	/**
	 * Takes the other record's values; the id stays.
	 */
	public void update(UniversalObject other) {
		if (other == null) {
			return;
		}
		// The list is copied, so later changes to the other record's values do not reach this one.
		this.values = other.values == null ? new ArrayList<>() : new ArrayList<>(other.values);
	}
}
