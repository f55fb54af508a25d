/*
 * Names each CMS collector phase with a display label and a flag for whether it stops application
 * threads; only the four constants built with the two-argument constructor set that flag.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCPhase;

public enum CMSPhase implements GCPhase {

	PAUSE_INIT_MARK("Initial Mark ", Boolean.TRUE),
	CONCURRENT_MARK("Concurrent Mark"),
	CONCURRENT_PRECLEAN("Concurrent Preclean"),
	CONCURRENT_ABORTABLE_PRECLEAN("Concurrent Abortable Preclean"),
	PAUSE_FINAL_REMARK("Final Remark ", Boolean.TRUE),
	CONCURRENT_SWEEP("Concurrent Sweep"),
	CONCURRENT_RESET("Concurrent Reset"),
	YOUNG_GC("Young GC", Boolean.TRUE),
	FULL_GC("Full GC", Boolean.TRUE);

	private String displayText;

	/**
	 * Primitive boolean, so constants using the one-argument constructor report false.
	 */
	private boolean isSTWPhase;

	CMSPhase(String displayText) {
		this.displayText = displayText;
	}

	CMSPhase(String displayText, Boolean isSTWPhase) {
		this.displayText = displayText;
		this.isSTWPhase = isSTWPhase;
	}

	@Override
	public String getDisplayText() {
		return displayText;
	}

	@Override
	public boolean isSTWPhase() {
		return isSTWPhase;
	}
}
