/*
 * Walks the GC events in log order and collects full GCs into an open run, which a young GC
 * closes. Runs of at least MIN_CONSECUTIVE_FULL_GC_COUNT full GCs are kept as ConsecutiveGCEvent
 * entries and returned together as ConsecutiveFullGCStats.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the runs of full GCs that follow each other with no young GC between them.
 */
public class ConsecutiveFullGCAnalyzer extends BaseDiamondGCAnalyzer {

	/**
	 * A run counts once it holds this many full GCs.
	 */
	public static final int MIN_CONSECUTIVE_FULL_GC_COUNT = 3;

	/**
	 * @return the runs, with isProblemAtEnd true when the last run reaches the log's last young or
	 *         full GC; null when there is no run.
	 */
	@Override
	public ConsecutiveFullGCStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		if (gcLog == null || gcLog.getGcEvents() == null) {
			return null;
		}
		List<ConsecutiveGCEvent> runs = new ArrayList<ConsecutiveGCEvent>();
		List<GCEvent> run = new ArrayList<GCEvent>();
		boolean problemAtEnd = false;
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			// Events of any other type neither extend a run nor close it.
			if (gcEvent.getGcEventType() == GCEventType.FULL) {
				run.add(gcEvent);
				// problemAtEnd records whether the open run is already long enough, and a young GC
				// resets it, so it ends true only if the final run qualifies. For example, FULL
				// YOUNG FULL FULL FULL gives one run of 3 and true.
				problemAtEnd = run.size() >= MIN_CONSECUTIVE_FULL_GC_COUNT;
			} else if (gcEvent.getGcEventType() == GCEventType.YOUNG) {
				addRun(runs, run);
				// A fresh list is started because the old one may now be held by a stored run.
				run = new ArrayList<GCEvent>();
				problemAtEnd = false;
			}
		}
		// This flushes the last run, which no young GC closed.
		addRun(runs, run);
		if (runs.isEmpty()) {
			return null;
		}
		return new ConsecutiveFullGCStats(runs, problemAtEnd);
	}

	private static void addRun(List<ConsecutiveGCEvent> runs, List<GCEvent> run) {
		if (run.size() >= MIN_CONSECUTIVE_FULL_GC_COUNT) {
			runs.add(new ConsecutiveGCEvent(run.get(0), run, run.size()));
		}
	}
}
