package com.renvalor.framework.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a row which has a collection of columns (cells).
 * It can be used to represent header row, a normal row etc
 * 
 *
 */
public class SmartRow {
	/**
	 * This stays null until the first addColumn or setColumns call, so an empty row returns null
	 * from getColumns.
	 */
	private List<SmartText> columns;

	public void addColumn(SmartText cell) {
		if (this.columns == null)
			this.columns = new ArrayList<>();

		this.columns.add(cell);
	}

	public List<SmartText> getColumns() {
		return columns;
	}

	/**
	 * The given list is kept as is, so later addColumn calls append to the caller's list.
	 */
	public void setColumns(List<SmartText> cells) {
		this.columns = cells;
	}

}
