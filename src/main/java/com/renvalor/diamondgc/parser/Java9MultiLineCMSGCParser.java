/*
 * Specialises the unified-log parser for CMS. A group holding an initial mark, a remark or any
 * concurrent step is merged into one FULL event whose CMSDetail holds each named phase. Other
 * groups fall back to the base parser's per-pause events. parse delegates to the base parse, which
 * calls this buildEvents for every group, then flags the log as CMS and multi-line.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.cms.CMSDetail;

import java.util.List;

/**
 * Unified logs of the CMS collector (JDK 9 to 13). Young pauses ("Pause Young (Allocation
 * Failure)") and full pauses are read as by the base parser; the initial mark, remark and
 * concurrent steps of one GC id form one CMS cycle event with a CMSDetail.
 */
public class Java9MultiLineCMSGCParser extends Java9GCParser {

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		// The base parse calls the overridden buildEvents below for every group.
		GCLog gcLog = super.parse(lines, oParams);
		gcLog.setCMSGCLog(true);
		gcLog.setJava9MultiLineGCLog(true);
		return gcLog;
	}

	@Override
	protected void buildEvents(Group group, GCLog gcLog) {
		boolean isCycle = false;
		for (Step pause : group.pauses) {
			isCycle |= pause.name.startsWith("Pause Initial Mark") || pause.name.startsWith("Pause Remark");
		}
		// Any concurrent step at all is enough to treat the group as a cycle.
		isCycle |= !group.concurrents.isEmpty();
		if (!isCycle) {
			// Groups with only young or full pauses become ordinary events.
			super.buildEvents(group, gcLog);
			return;
		}
		GCEvent gcEvent = new GCEvent();
		CMSDetail detail = gcEvent.getOrCreateCMSDetail();
		// Pauses other than the initial mark and the remark are not recorded in a cycle group.
		for (Step pause : group.pauses) {
			GCPhaseDetail phase = phase(pause);
			if (phase.getGcTime() != null) {
				// Each pause phase counts its whole real time as stop-the-world time.
				phase.getGcTime().setSTWTime(phase.getGcTime().getRealTime());
			}
			if (pause.name.startsWith("Pause Initial Mark")) {
				detail.setPauseInitMark(phase);
				// The cycle's causes come from the initial mark only.
				gcEvent.setGCCauseTypes(causes(pause.message));
			} else if (pause.name.startsWith("Pause Remark")) {
				detail.setPauseFinalReMark(phase);
			}
		}
		for (Step concurrent : group.concurrents) {
			GCPhaseDetail phase = phase(concurrent);
			// Names must match exactly; other concurrent steps are not recorded.
			switch (concurrent.name) {
				case "Concurrent Mark": detail.setConcurrentMark(phase); break;
				case "Concurrent Preclean": detail.setConcurrentPreclean(phase); break;
				case "Concurrent Abortable Preclean": detail.setConcurrentAbortablePreClean(phase); break;
				case "Concurrent Sweep": detail.setConcurrentSweep(phase); break;
				case "Concurrent Reset": detail.setConcurrentReset(phase); break;
				default:
			}
		}
		CMSParserHelper.calibrateFromPhasesJava9(gcEvent);
		// The event is stamped with the timestamp of the first phase that has one.
		gcEvent.setWhen(detail.getFirstAvailableTimeStamp());
		// The whole cycle is typed FULL and carries only the old generation size.
		gcEvent.setGcEventType(GCEventType.FULL);
		gcEvent.setOldGenSize(group.oldGenSize);
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}

	private static GCPhaseDetail phase(Step step) {
		// A step with no time gives a phase with a null GCTime.
		return new GCPhaseDetail(step.when, step.seconds != null ? new GCTime(step.seconds) : null, step.size);
	}
}
