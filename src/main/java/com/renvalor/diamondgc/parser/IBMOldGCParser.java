/*
 * Reads the older J9 verbose GC layout, where each af or sys element is one collection. Opening
 * the element creates the event and resets the per-event state. The nursery and tenured lines
 * outside the inner gc element are before sizes until the first </gc> and after sizes once it has
 * passed. The closing </af> or </sys> sets the time from the last totalms seen and adds the event.
 * Attribute values are read with IBMGCParser.attribute.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of IBM J9 verbose GC logs in the older layout (Java 5/6): an &lt;af type="nursery"&gt;
 * or &lt;af type="tenured"&gt; (allocation failure) or &lt;sys&gt; (System.gc()) element per
 * collection, with &lt;nursery&gt; and &lt;tenured&gt; free/total bytes before the inner &lt;gc&gt;
 * element and after it, and the total time in the last &lt;time totalms=.../&gt;.
 */
public class IBMOldGCParser {

	private static final Logger s_logger = LogManager.getLogger(IBMOldGCParser.class);

	/**
	 * Detection looks only at this many leading lines.
	 */
	private static final int LINES_TO_INVESTIGATE = 300;

	/**
	 * True when the first lines hold &lt;af type=, &lt;sys type= or &lt;j9vmem elements.
	 */
	public static boolean isIBMOldGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			String line = lines.get(i).trim();
			// Lines are trimmed first, so indented elements are recognised too.
			if (line.startsWith("<af type=") || line.startsWith("<sys ") || line.startsWith("<j9vmem ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Never null; an empty GCLog for empty input.
	 */
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setIBMOldGCLog(true);
		gcLog.setParserType(GCParserType.IBMOldGCParser);
		if (lines == null) {
			return gcLog;
		}
		GCEvent gcEvent = null;
		int gcDepth = 0;
		boolean isAfterGC = false;
		String totalMs = null;
		for (String line : lines) {
			try {
				String l = line.trim();
				if (l.startsWith("<af ") || l.startsWith("<sys ")) {
					gcEvent = new GCEvent();
					gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.IBM_OLD, l, gcLog));
					boolean isSys = l.startsWith("<sys ");
					// A sys collection, or an af with any type other than nursery (tenured
					// included), becomes FULL.
					gcEvent.setGcEventType(!isSys && "nursery".equals(IBMGCParser.attribute(l, "type")) ? GCEventType.YOUNG : GCEventType.FULL);
					List<String> causes = new ArrayList<>();
					causes.add(isSys ? GCCauseType.SYSTEM_GC.name() : GCCauseType.ALLOCATION_FAILURE.name());
					gcEvent.setGCCauseTypes(causes);
					// Reset for every new element, so depth, side or time left over from an
					// unclosed element does not leak into this one.
					gcDepth = 0;
					isAfterGC = false;
					totalMs = null;
				} else if (gcEvent == null) {
					// Lines before the first af or sys, or between a close and the next open, are
					// skipped.
					continue;
				} else if (l.startsWith("<gc ") || l.startsWith("<gc>")) {
					gcDepth++;
				} else if (l.startsWith("</gc>")) {
					gcDepth--;
					// Stays true until the next af or sys, so every later size line in this
					// element is an after size.
					isAfterGC = true;
				} else if (gcDepth == 0 && (l.startsWith("<nursery ") || l.startsWith("<tenured "))) {
					// Bytes to KB, e.g. totalbytes="4194304" and freebytes="1048576" give total
					// 4096 and used 3072; a missing attribute makes parseLong throw, and the line
					// is logged and skipped.
					long total = Long.parseLong(IBMGCParser.attribute(l, "totalbytes")) / 1024;
					long used = total - Long.parseLong(IBMGCParser.attribute(l, "freebytes")) / 1024;
					boolean isYoung = l.startsWith("<nursery ");
					EventHeapSize size = isYoung ? gcEvent.getYoungGenSize() : gcEvent.getOldGenSize();
					if (size == null) {
						size = new EventHeapSize();
					}
					if (isAfterGC) {
						size.setEndHeapSize(used);
					} else {
						size.setStartHeapSize(used);
					}
					size.setAllocatedSize(total);
					if (isYoung) {
						gcEvent.setYoungGenSize(size);
					} else {
						gcEvent.setOldGenSize(size);
					}
				} else if (gcDepth == 0 && l.startsWith("<time ") && IBMGCParser.attribute(l, "totalms") != null) {
					totalMs = IBMGCParser.attribute(l, "totalms");
				} else if (l.startsWith("</af>") || l.startsWith("</sys>")) {
					// Without a totalms the event is added with no time.
					if (totalMs != null) {
						gcEvent.setGcTime(new GCTime(Float.parseFloat(totalMs) / 1000));
						gcEvent.saveGCTimeAsSTWTime();
					}
					// Called only after the generation sizes have been filled in.
					gcEvent.saveOverallHeapSize();
					gcLog.evaluateAndAddGCEvent(gcEvent);
					gcEvent = null;
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}
}
