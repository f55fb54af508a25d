package com.renvalor.ycrash.entity.vmstat;

import java.util.ArrayList;
import java.util.List;

/**
 * vmstat output as a header (column names such as r, b, swpd, free, ... us, sy, id, wa, st) and
 * rows of the same length. Both stay null until first set.
 */
public class VMStatData {

	private List<String> headerElements;
	private List<List<String>> rows;

	public List<String> getHeaderElements() {
		return headerElements;
	}

	public void setHeaderElements(List<String> headerElements) {
		this.headerElements = headerElements;
	}

	public List<List<String>> getRows() {
		return rows;
	}

	public void addRow(List<String> row) {
		if (rows == null) {
			rows = new ArrayList<>();
		}
		rows.add(row);
	}

	/**
	 * @return the number of header columns, 0 before a header is set.
	 */
	public int headerElementsSize() {
		return headerElements == null ? 0 : headerElements.size();
	}
}
