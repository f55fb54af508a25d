/*
 * Lists the G1 phases with their display text and whether each pauses the application. Constants
 * built with the one-argument constructor leave isSTWPhase at its default of false.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCPhase;

public enum G1Phase implements GCPhase {
	
	PAUSE_INIT_MARK("Initial Mark", true),
	ROOT_REGION_MARKING("Root Region Scanning"),
	CONCURRENT_MARKING("Concurrent Marking"),
	CATCH_ALL_CONCURRENT("Concurrent"),
	REMARK("Remark", true),
	YOUNG_GC("Young GC", true),
	FULL_GC("Full GC", true),
	CLEANUP("Cleanup", true);
	
	/**
	 * Used by the concurrent phases, so they report isSTWPhase as false.
	 */
	G1Phase(String displayText) {
		this.displayText = displayText;
	}
	
	G1Phase(String displayText, boolean isSTWPhase) {
		this.displayText = displayText;
		this.isSTWPhase = isSTWPhase;
	}
	
	private String displayText;
	
	private boolean isSTWPhase;
	
	@Override
	public String getDisplayText() {
		return this.displayText;
	}

	@Override
	public boolean isSTWPhase() {
		return this.isSTWPhase;
	}

}
