/*
 * Maps process ids to PSData entries in a HashMap built on the first addPSData call. A second add
 * for the same pid replaces the earlier entry.
 */
package com.renvalor.ycrash.entity.ps;

import java.util.HashMap;
import java.util.Map;

public class PSTable {

	private Map<Long, PSData> psDatas;

	public void addPSData(Long pid, PSData psData) {
		if (this.psDatas == null) {
			this.psDatas = new HashMap<>();
		}
		this.psDatas.put(pid, psData);
	}

	/**
	 * Returns null both when no map exists yet and when the pid is unknown.
	 */
	public String getCommand(Long pid) {
		if (psDatas == null) {
			return null;
		}
		
		PSData psData = psDatas.get(pid);
		if( psData == null ) {
			return null;
		}
		
		return psData.getCommand();
	}
	
	public Map<Long, PSData> getPSDatas() {
		return psDatas;
	}

	public void setCommands(Map<Long, PSData> psDatas) {
		this.psDatas = psDatas;
	}

}
