/*
 * Holds the rows of one netstat table in a list that addNetstatRow creates on first use.
 * getNetstatRows returns null until a row is added or a list is set.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

public class NetstatTable {
	private List<NetstatRow> netstatRows;

	public void addNetstatRow(NetstatRow netstatRow) {
		if (this.netstatRows == null) {
			this.netstatRows = new ArrayList<>();
		}
		this.netstatRows.add(netstatRow);
	}

	public List<NetstatRow> getNetstatRows() {
		return netstatRows;
	}

	public void setNetstatRows(List<NetstatRow> netstatRows) {
		this.netstatRows = netstatRows;
	}
	
}
