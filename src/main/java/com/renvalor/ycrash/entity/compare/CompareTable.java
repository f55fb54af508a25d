/*
 * Holds one header row and an ordered list of data rows for a single comparison.
 */
package com.renvalor.ycrash.entity.compare;

import java.util.ArrayList;
import java.util.List;

public class CompareTable {
	private CompareRow header;
	private List<CompareRow> rows;
	
	/**
	 * Creates the list on first use, so getRows returns null until addRow or setRows runs. After
	 * setRows, new rows are appended to the caller's own list.
	 */
	public void addRow(CompareRow row) {
		if(rows == null) {
			rows =new ArrayList<CompareRow>();
		}
		rows.add(row);
	}

	
	public CompareRow getHeader() {
		return header;
	}
	public void setHeader(CompareRow header) {
		this.header = header;
	}
	public List<CompareRow> getRows() {
		return rows;
	}
	public void setRows(List<CompareRow> rows) {
		this.rows = rows;
	}
	
}
