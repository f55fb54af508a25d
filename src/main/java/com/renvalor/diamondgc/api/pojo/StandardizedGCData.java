/*
 * Holds the export's events in a list created along with the object, so addEvent never meets null
 * and getGcEvents returns that same live list.
 */
package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The exported events of a GC log, in log order.
 */
public class StandardizedGCData {

	private List<GCEvent> gcEvents = new ArrayList<GCEvent>();

	public void addEvent(GCEvent gcEvent) {
		gcEvents.add(gcEvent);
	}

	public List<GCEvent> getGcEvents() {
		return gcEvents;
	}
}
