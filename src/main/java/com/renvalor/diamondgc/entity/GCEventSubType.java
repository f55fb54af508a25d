/*
 * Fixed catalogue of garbage-collection event kinds. Each kind carries a display label, a hex
 * marker colour and a flag saying whether the phase stops application threads.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventSubType {
	FULL_GC("Full", "#FF0000", Boolean.TRUE),
	
	G1_REMARK("Remark", "#15B0A7", Boolean.TRUE),
	G1_CONCURRENT_MARK("Concurrent Mark", "#15B0A7", Boolean.FALSE),
	G1_STRING_DEDUPLICATION("String Deduplication", "#15B0A7", Boolean.FALSE),
	G1_CONCURRENT_REGION_SCAN("Concurrent Region scan", "#15B0A7", Boolean.FALSE),
	CLEANUP("Cleanup", "#15B0A7", Boolean.TRUE),

	
	YOUNG_GC("Young", "#15B0A7", Boolean.TRUE),
	MIXED_GC("Mixed", "#15B0A7", Boolean.TRUE),
	INITIAL_MARK("initial-mark", "#15B0A7", Boolean.TRUE)
	;
	
	private String displayText;
	private String markerColor;
	private boolean isSTWPhase;

	public boolean isSTWPhase() {
		return isSTWPhase;
	}
	public String getMarkerColor() {
		return markerColor;
	}
	
	private GCEventSubType(String displayText, String markerColor, boolean isSTWPhase) {
		this.displayText = displayText;
		this.markerColor = markerColor;
		this.isSTWPhase = isSTWPhase;
	}
	
	/**
	 * Returns the label, not the constant name, so string concatenation shows for example
	 * "Concurrent Mark" instead of G1_CONCURRENT_MARK; use name() when the identifier is needed.
	 */
	public String toString() {
		return displayText;
	}
	

}
