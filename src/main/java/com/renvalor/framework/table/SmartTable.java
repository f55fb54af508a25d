/*
 * Holds what a UI table needs in plain fields filled by setters. The rows start as an empty list
 * and grow in call order, while the name, headlines and header row stay null until they are set.
 */
package com.renvalor.framework.table;

import java.util.ArrayList;
import java.util.List;

/**
 * A table for the UI, sent as JSON: a name, headlines, a header row and rows.
 */
public class SmartTable {

	private String name;

	private List<SmartText> headlines;

	private SmartRow rowHeader;

	private List<SmartRow> rows = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public void setHeadlines(List<SmartText> headlines) {
		this.headlines = headlines;
	}

	public void setRowHeader(SmartRow rowHeader) {
		this.rowHeader = rowHeader;
	}

	/**
	 * Appends row after the rows already added.
	 */
	public void addRow(SmartRow row) {
		rows.add(row);
	}
}
