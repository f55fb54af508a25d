/*
 * Holds netstat tables in a list that the first addNetstatTable call creates. getNetstatTables
 * returns null until a table is added or a list is set.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

public class NetstatData {
	private List<NetstatTable> netstatTables;

	public void addNetstatTable(NetstatTable netstatTable) {
		if (this.netstatTables == null) {
			this.netstatTables = new ArrayList<>();
		}
		this.netstatTables.add(netstatTable);
	}

	public List<NetstatTable> getNetstatTables() {
		return netstatTables;
	}

	public void setNetstatTables(List<NetstatTable> netstatTables) {
		this.netstatTables = netstatTables;
	}
	
}
