/*
 * Names the graph kinds with their display titles and recovers a kind from a file path.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

public enum GCGraphType {
	
	HEAP_USAGE_AFTER_GC("Heap Usage (after GC)"),
	HEAP_USAGE_BEFORE_GC("Heap Usage (before GC)"),
	GC_DURATION("GC Duration Time"),
	GC_PAUSE_DURATION("Pause GC Duration Time");

	private String graphTitle;
	
	private GCGraphType(String title) {
		this.graphTitle = title;
	}
	
	public String title() {
		return graphTitle;
	}
	
	/**
	 * Matches the constant name, because toString is not overridden, rather than the title. The
	 * first constant in declaration order whose name occurs in the path wins, and invalid or
	 * unmatched input gives null.
	 */
	public static GCGraphType fromString(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		
		for (GCGraphType gtype : values()) {
			if (filePath.contains(gtype.toString())) {
				return gtype;
			}
		}
		return null;
	}
}
