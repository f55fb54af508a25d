/*
 * Turns the grouped lines of one ZGC cycle into a single event. The base Java9GCParser groups
 * lines by GC id and calls buildEvents per group. Pause and concurrent steps fill the event's
 * ZDetail, and the summary step supplies the time, causes and sizes. The detail's computed GC time
 * becomes the event's time, and the event then goes to evaluateAndAddGCEvent. parse only marks the
 * log as ZGC.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.z.ZDetail;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unified logs of ZGC. One GC id is one cycle: "Garbage Collection (Warmup) 14M(1%)->4M(0%)"
 * gives its sizes and cause, the "Pause Mark Start", "Concurrent Mark", ... phases (with
 * -Xlog:gc*) fill a ZDetail. "Allocation Stall (main) 5.249ms" lines are kept as allocation
 * stalls by the base parser.
 */
public class ZGCParser extends Java9GCParser {

	/**
	 * The first match is the before size with its share of the heap, e.g. "64M(100%)".
	 */
	private static final Pattern PERCENT_SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?[KMGT]?)\\((\\d+)%\\)");

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = super.parse(lines, oParams);
		gcLog.setZGCLog(true);
		return gcLog;
	}

	@Override
	protected void buildEvents(Group group, GCLog gcLog) {
		Step summary = null;
		GCEvent gcEvent = new GCEvent();
		ZDetail detail = gcEvent.getOrCreateZDetail();
		for (Step pause : group.pauses) {
			// Any pause whose name contains "Collection" is taken as the summary; a later one
			// replaces an earlier.
			if (pause.name.startsWith("Garbage Collection") || pause.name.contains("Collection")) {
				summary = pause;
				continue;
			}
			GCPhaseDetail phase = phase(pause);
			switch (pause.name) {
				case "Pause Mark Start": detail.setPauseMarkStart(phase); break;
				case "Pause Mark End": detail.setPauseMarkEnd(phase); break;
				case "Pause Relocate Start": detail.setPauseRelocateStart(phase); break;
				// Other pause names are ignored.
				default:
			}
		}
		for (Step concurrent : group.concurrents) {
			GCPhaseDetail phase = phase(concurrent);
			if (concurrent.name.equals("Concurrent Mark")) {
				detail.setConcurrentMark(phase);
			} else if (concurrent.name.equals("Concurrent Relocate")) {
				detail.setConcurrentRelocate(phase);
			} else {
				// Every concurrent phase other than mark and relocate goes to the
				// prepare-relocation list.
				detail.addConcurrentPrepareRelocation(phase);
			}
		}
		// A group without a summary adds no event, and the detail built so far is discarded.
		if (summary == null) {
			return;
		}
		gcEvent.setWhen(summary.when);
		gcEvent.setGcEventType(GCEventType.OTHER);
		gcEvent.setGCCauseTypes(causes(summary.message));
		gcEvent.setOverallSize(capacityFromPercent(summary));
		GCTime gcTime = detail.computeGCTime();
		gcEvent.setGcTime(gcTime);
		// When no GC time can be computed from the phases, the event carries no ZDetail.
		if (gcTime == null) {
			gcEvent.setZDetail(null);
		}
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}

	/**
	 * "64M(100%)->18M(28%)": the capacity is the before size divided by its share of the heap.
	 */
	private static EventHeapSize capacityFromPercent(Step summary) {
		EventHeapSize size = summary.size;
		Matcher m = PERCENT_SIZE.matcher(summary.message);
		if (size != null && m.find()) {
			int percent = Integer.parseInt(m.group(2));
			if (percent > 0) {
				// Example: a start size of 18432 at 28% gives round(18432 * 100 / 28) = 65829. A
				// 0% share leaves the allocated size as parsed.
				size.setAllocatedSize(Math.round(size.getStartHeapSize() * 100.0 / percent));
			}
		}
		return size;
	}

	private static GCPhaseDetail phase(Step step) {
		// A step without seconds gives a phase with no time.
		return new GCPhaseDetail(step.when, step.seconds != null ? new GCTime(step.seconds) : null);
	}
}
