package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//[5785.624s][info][gc,heap] GC(1080) Heap: 111G->90G(128G)
//[5785.629s][info][gc,cpu] GC(1080) User=23.13s Sys=0.10s Real=0.65s
//[6137.474s][info][gc,start    ] GC(1084) Pause Init Mark
//[6137.867s][info][gc,task     ] GC(1080) Using 33 of 48 workers for final marking
//[6138.182s][info][gc,start    ] GC(1084) Concurrent marking
//[6138.404s][info][gc,phases   ] Concurrent Marking                     (ms): 200.001 222.112 210.055 235.109 240.583 245.015 245.987 493.702 973.518 1160.523
//[6138.404s][info][gc,phases   ] GC(1084) Concurrent marking 253.72ms
//[6138.466s][info][gc,start    ] GC(1084) Pause Final Mark
//[6138.807s][info][gc,task     ] GC(1080) Using 33 of 48 workers for final marking
//[6139.758s][info][gc,task     ] GC(1080) Using 33 of 48 workers for conc evac
//[6140.212s][info][gc,start    ] GC(1084) Concurrent cleanup
//[6140.212s][info][gc          ] GC(1084) Trigger: Free (62M) is below minimum threshold (203M)
//[6140.212s][info][gc          ] GC(1084) Immediate Garbage: 3.97G (4%), 96 regions
//[6140.212s][info][gc          ] GC(1084) Garbage to be collected: 5.74G (5%), 135 regions
//[6140.212s][info][gc          ] GC(1084) Live objects to be evacuated: 51.42G (44%), 586 regions
//[6140.396s][info][gc          ] GC(1084) Live/garbage ratio: 946%
//[6140.396s][info][gc,start    ] GC(1084) Concurrent evacuation
//[6140.421s][info][gc,task     ] GC(1080) Using 33 of 48 workers for init update
//[6140.421s][info][gc,ergo     ] GC(1084) Expand young heap from: 26G to 29G
//[6140.421s][info][gc,ergo     ] GC(1084) Expand new size from: 68G to 71G
//[6140.422s][info][gc,start    ] GC(1084) Pause Init Update
//[6140.425s][info][gc,task     ] GC(1080) Using 33 of 48 workers for update refs
//[6140.744s][info][gc          ] GC(1084) Pause Init Update 322M->325M(129G) 2.847ms
//[6140.747s][info][gc,phases   ] GC(1084) Pause Init Update 2.847ms
//[6140.747s][info][gc,phases   ] Concurrent Evacuation                  (ms): 22.457 23.038 22.152 20.721 18.715 29.121 30.039 473.377 1143.939 2083.619
//[6140.747s][info][gc,phases   ] GC(1084) Concurrent evacuation 3604.201ms
//[6140.747s][info][gc,start    ] GC(1084) Concurrent update
//[6140.754s][info][gc          ] GC(1084) Trigger: Free (231M) is below minimum threshold (237M)
//[6140.754s][info][gc          ] GC(1084) Immediate Garbage: 5.15G (5%), 129 regions
//[6140.754s][info][gc          ] GC(1084) Garbage to be collected: 11.64G (9%), 253 regions
//[6140.754s][info][gc          ] GC(1084) Live objects to be evacuated: 47.29G (41%), 555 regions
//[6140.954s][info][gc          ] GC(1084) Live/garbage ratio: 406%
//[6140.955s][info][gc,start    ] GC(1084) Concurrent evacuation
//[6140.971s][info][gc,task     ] GC(1080) Using 33 of 48 workers for init update
//[6140.971s][info][gc,ergo     ] GC(1084) Expand young heap from: 26G to 29G
//[6140.971s][info][gc,ergo     ] GC(1084) Expand new size from: 68G to 71G
//[6140.972s][info][gc,start    ] GC(1084) Pause Init Update
//[6140.976s][info][gc,task     ] GC(1080) Using 33 of 48 workers for update refs
//[6141.303s][info][gc          ] GC(1084) Pause Init Update 327M->325M(129G) 3.034ms
//[6141.306s][info][gc,phases   ] GC(1084) Pause Init Update 3.034ms
//[6141.306s][info][gc,phases   ] Concurrent Evacuation                  (ms): 32.260 35.635 48.856 15.819 18.995 28.600 19.979 542.437 917.012 1559.218
//[6141.306s][info][gc,phases   ] GC(1084) Concurrent evacuation 3246.607ms
//[6141.306s][info][gc,start    ] GC(1084) Concurrent update
//[6141.324s][info][gc          ] GC(1084) Total Garbage: 38.88G
//[6141.324s][info][gc          ] GC(1084) Free: 39G, Regions: 313, Alloc Rate: 192 MB/s
//[6141.324s][info][gc          ] GC(1084) Pacer for Refresh. Used: 82104M, Free: 40680M, Non-Taxable: 4070M, Alloc Tax Rate: 1.8x

public class ShenandoahParser extends Java9GCParser {
	private static final Logger s_logger = LogManager.getLogger(ShenandoahParser.class);
	public static final String USING_SHENANDOAH = "Using Shenandoah";

	/**
	 * Line kinds that start or bound an event or phase. Any other line is treated as a
	 * continuation.
	 */
	public enum LogLineType {
		PAUSE_FULL,
		PAUSE_DEGENERATED_GC,
		PAUSE_INIT_MARK,
		CONCURRENT_MARKING,
		PAUSE_FINAL_MARK,
		CONCURRENT_CLEANUP,
		CONCURRENT_EVACUATION,
		PAUSE_INIT_UPDATE,
		CONCURRENT_UPDATE,
		PAUSE_FINAL_UPDATE,
		CONCURRENT_RESET_BITMAPS,
		TRIGGER;
	}
	@Override
	public GCLog parse(List<String> lines,  OtherParameters oParams) {
		// log-file valid?
		if (lines == null || lines.size() == 0) { return null;	}

		// creates eventlog
		GCLog gcLog = new GCLog();
		gcLog.setShenandoahGCLog(Boolean.TRUE);
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.ShenandoahParser);
		
		// create a peekable Iterator from the list of strings to parse
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());

		GCEvent gcEvent;
		gcEvent = new GCEvent();
		// Stays null until a Trigger line is seen. It is then attached to the next event that gets
		// stored.
		List<String> gcCauses = null;
		String currentLine = null;
		boolean isEventAdded = Boolean.FALSE;

		while (iterator.hasNext()) {
			try {
				currentLine = iterator.next();
				LogLineType type = whatTypeOfLogLine(currentLine);
				if (type == null) { 
					// do nothing
				} else {
					switch (type) {
					case TRIGGER: 
						// the causes are attached to the next event that gets added
						gcCauses = GCCauseParser.GENERIC.parse(currentLine); 
						break;
					case PAUSE_FULL :
						isEventAdded = addGCEvent(gcEvent, gcLog, gcCauses);
						// Causes are cleared only when the previous event was stored. If it was
						// rejected, they carry over to the new event.
						if (isEventAdded) { gcCauses = null; }
						// The current event is replaced whether or not the previous one was
						// stored. Later concurrent-phase lines attach detail to this full-pause
						// event until the next Init Mark or Degenerated pause.
						gcEvent = parseShenandoahEvent(currentLine, iterator, gcLog); break;
					case PAUSE_DEGENERATED_GC: 
						isEventAdded = addGCEvent(gcEvent, gcLog, gcCauses);
						// A fresh event starts only if the previous one was stored. Otherwise
						// phases keep accumulating into the same object.
						if (isEventAdded) { gcCauses = null; gcEvent = new GCEvent(); }
						ShenandoahDetail shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						GCPhaseDetail shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setPauseDegeneratedGC(shenandoahPhase);
						break;
					case PAUSE_INIT_MARK: 
						isEventAdded = addGCEvent(gcEvent, gcLog, gcCauses);
						if (isEventAdded) { gcCauses = null; gcEvent = new GCEvent(); }
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setPauseInitMark(shenandoahPhase);
						break;
					case CONCURRENT_EVACUATION:
						// Concurrent and final phases never start a new event. They belong to
						// whichever event began most recently.
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setConcurrentEvacuation(shenandoahPhase);
						break;
					case CONCURRENT_MARKING:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setConcurrentMarking(shenandoahPhase);
						break;
					case CONCURRENT_RESET_BITMAPS:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setConcurrentReset(shenandoahPhase);
						break;
					case PAUSE_FINAL_MARK:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setPauseFinalMark(shenandoahPhase);
						break;
					case PAUSE_INIT_UPDATE:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setPauseInitUpdate(shenandoahPhase);
						break;
					case CONCURRENT_UPDATE:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setConcurrentUpdate(shenandoahPhase);
						break;
					case PAUSE_FINAL_UPDATE:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.setPauseFinalUpdate(shenandoahPhase);
						break;
					case CONCURRENT_CLEANUP:
						shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
						shenandoahPhase = parseShenandoahPhase(currentLine, iterator, gcLog);
						shenandoahDetail.handleConcurrentCleanup(shenandoahPhase); 
						break;
					}
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		
		// add the last ever event
		if(gcEvent!=null) {
			addGCEvent(gcEvent, gcLog, gcCauses);
		}

		return gcLog;
	}

	/**
	 * Returns true only when the event was added to gcLog. The caller uses this to decide whether
	 * to start a new event and clear the causes.
	 */
	public static boolean addGCEvent(GCEvent gcEvent, GCLog gcLog, List<String> gcCauses) {
		if (gcEvent == null) {
			return Boolean.FALSE;
		}
		
		gcEvent.setGCCauseTypes(gcCauses);
		
		// Events with phase detail are measured from their phases. Events with no Shenandoah
		// detail, such as those from parseShenandoahEvent, fall back to isValidEvent.
		if(calibrateFromPhases(gcEvent)) {
			gcLog.addGCEvent(gcEvent);
			return Boolean.TRUE;
		} else 
		if(GCEvent.isValidEvent(gcEvent)) {
			gcLog.addGCEvent(gcEvent);
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static boolean calibrateFromPhases(GCEvent gcEvent) {
		if (gcEvent == null) {
			return Boolean.FALSE;
		}

		if (gcEvent.getShenandoahDetail() == null) {
			return Boolean.FALSE;
		}

		// derive the event's timestamp and heap sizes from its phases
		GCEventCalendar when = gcEvent.getShenandoahDetail().getFirstAvailableTimeStamp();
		gcEvent.setWhen(when);
		Long startHeapSize = gcEvent.getShenandoahDetail().getFirstAvailableStartHeapSize();
		// The start size is taken from the first phase that has one, the end size as the smallest
		// and the capacity as the largest across phases.
		Long endHeapSize = gcEvent.getShenandoahDetail().getMinimumEndHeapSize();
		Long allocatedHeapSize = gcEvent.getShenandoahDetail().getMaximumAllocatedHeapSize();
		
		// nothing usable was found in the phases: a timestamp alone is no event
		if(startHeapSize == null && endHeapSize == null && allocatedHeapSize == null) {
			return Boolean.FALSE;
		}
		
		EventHeapSize overallSize = new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize );
		gcEvent.setOverallSize(overallSize);

		GCTime gcTime = gcEvent.getShenandoahDetail().computeGCTime();
		gcEvent.setGcTime(gcTime);

		return Boolean.TRUE;
	}

	public static GCPhaseDetail parseShenandoahPhase(String line, PeekingIterator<String> iterator, GCLog gcLog) {
		 GCPhaseDetail phase = new GCPhaseDetail();
		 phase.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
		 String trimmedLine = line;
		 // Drops the text before the first space, so the leading uptime such as "705.534s" is not
		 // offered to parseGCTime. Heap size still reads the full line, since the prefix holds no
		 // "->".
		 int spaceIndex = line.indexOf(" ");
		 if(spaceIndex!=-1) {
			 trimmedLine = line.substring(spaceIndex);
		 }
		 phase.setGcTime(parseGCTime(trimmedLine));
		 phase.setOverallSize(parseEventHeapSize(line));

		 while(iterator.hasNext()) {
			 // Follow-up lines are consumed until time, size and timestamp are all known or a
			 // classified line comes next. peek() leaves that classified line for the outer loop,
			 // so no event or trigger line is swallowed here.
			 if (phase.getWhen() != null && phase.getGcTime() != null && phase.getOverallSize() != null) {
					// yes, we have all the data of interest
					return phase;
			 }
			 // still not found --- is the next line start of a new phase?			
			 line = iterator.peek();
			 LogLineType logLineType = whatTypeOfLogLine(line);
			 if(logLineType!=null) {
				 // next line is important. Kind of GCPhaseDetail ends here (possibly).
				 return phase;
			 } else {
				 // not found --- move the iterator one step ahead.
				 line = iterator.next();
				 if (phase.getWhen() == null) {
					 phase.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
				 }
				 if (phase.getGcTime() == null) {
					 phase.setGcTime(parseGCTime(line));
				 }
				 if (phase.getOverallSize() == null) {
					 phase.setOverallSize(parseEventHeapSize(line));
				 }
			 }
		}
		return phase;
	}
	
	public static GCEvent parseShenandoahEvent(String line, PeekingIterator<String> iterator, GCLog gcLog) {
		GCEvent gcEvent = new GCEvent();
		// Heap size comes from the full line here. Time skips the text before the first space, as
		// in parseShenandoahPhase.
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
		gcEvent.setGcTime(parseFullGCTime(line.indexOf(" ") != -1 ? line.substring(line.indexOf(" ")) : line));
		gcEvent.setOverallSize(parseEventHeapSize(line));
		
		while (iterator.hasNext()) {
			if (gcEvent.getWhen() != null && gcEvent.getGcTime() != null && gcEvent.getOverallSize() != null) {
				// yes, we have all the data of interest
				return gcEvent;
			}
			// still not found --- is the next line start of a new phase?			
			line = iterator.peek();
			LogLineType logLineType = whatTypeOfLogLine(line);
			if(logLineType!=null) {
				// next line is important. Kind of GCPhaseDetail ends here (possibly).
				return gcEvent;
			} else {
				// not found --- move the iterator one step ahead.
				line = iterator.next();
				if (gcEvent.getWhen() == null) {
					gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
				}
				if (gcEvent.getGcTime() == null) {
					gcEvent.setGcTime(parseFullGCTime(line));
				}
				if (gcEvent.getOverallSize() == null) {
					gcEvent.setOverallSize(parseEventHeapSize(line));
				}
			}
		}
		return gcEvent;
	}

	public static GCTime parseFullGCTime(String line) {
		try {
			Float timeInSeconds = DataFormatter.parseTime(line);
			// this could be null
			if(timeInSeconds == null) {
				return null;
			}
			GCTime gcTime = new GCTime(timeInSeconds);
			// A full pause is entirely stop-the-world, so its duration is also recorded as STW
			// time. parseGCTime does not set STW time.
			gcTime.setSTWTime(timeInSeconds);
			return gcTime;
		} catch (Exception e) {
			s_logger.error("Failed to parseTime" + ExceptionUtil.getDetails(e));
		}

		return null;
	}
	
	public static GCTime parseGCTime(String line) {
		try {
			Float timeInSeconds = DataFormatter.parseTime(line);
			// this could be null
			if(timeInSeconds == null) {
				return null;
			}
			return new GCTime(timeInSeconds);
		} catch (Exception e) {
			s_logger.error("Failed to parseTime" + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	public static EventHeapSize parseEventHeapSize(String line) {
		try {
			// do we have a '->' in the given string
			if (!line.contains("->")) {
				return null;
			}
			String heapSizeString = ploughHeapSizeString(line);
			return G1GCParser.parseGenSizeString(heapSizeString);
		} catch (Exception e) {
			s_logger.error("Failed to compute parseEventHeapSize: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Sample input: [705.534s][info][gc] GC(0) Pause Init Mark 378M->381M(512M) 137.399ms 
	 */
	public static String ploughHeapSizeString(String line) {
		// do we have a '->' in the given string?
		int index;
		int lineLength;
		int indexofTokenStart = -1;
		int indexOfTokenEnd = -1;
		// find the index of the symbol ->
		index = line.indexOf("->");
		if (index == -1) {
			return null;
		}

		// move the index backwards and forwards -- to pick the relevant token
		indexofTokenStart = index;
		// Walks back to the space before "->", and the forward loop walks on to the next space.
		// For "... Pause Init Mark 378M->381M(512M) 137.399ms" the token is "378M->381M(512M)".
		// With no space before it, the start stops at -1 and the token begins at index 0. With
		// none after, it runs to the end of the line.
		for (; indexofTokenStart >= 0; --indexofTokenStart) {
			if (line.charAt(indexofTokenStart) == ' ') {
				break;
			}
		}
		indexOfTokenEnd = index;
		for (lineLength = line.length(); indexOfTokenEnd < lineLength; ++indexOfTokenEnd) {
			if (line.charAt(indexOfTokenEnd) == ' ') {
				break;
			}
		}

		// we have our processing token
		return line.substring(indexofTokenStart + 1, indexOfTokenEnd);
	}
	
	/**
	 * Checks are substring matches and the first match wins, so order matters. ",stats" lines are
	 * dropped before anything else, and a line holding both "Trigger:" and a phase name counts as
	 * a trigger. A null result means the line only continues the current phase.
	 */
	public static LogLineType whatTypeOfLogLine(String currentLine) {
		if(currentLine.contains(",stats")) {
			return null; // statistics lines are not of interest
		}
		if(currentLine.contains("Trigger:")) {
			return LogLineType.TRIGGER;
		}
		if(currentLine.contains("Pause Init Mark")) {
			return LogLineType.PAUSE_INIT_MARK;
		}
		if(currentLine.contains("Concurrent marking")) {
			return LogLineType.CONCURRENT_MARKING;
		}
		if(currentLine.contains("Pause Final Mark")) {
			return LogLineType.PAUSE_FINAL_MARK;
		}
		if(currentLine.contains("Concurrent cleanup")) {
			return LogLineType.CONCURRENT_CLEANUP;
		}
		if(currentLine.contains("Concurrent evacuation")) {
			return LogLineType.CONCURRENT_EVACUATION;	
		}
		if(currentLine.contains("Pause Init Update")) {
			return LogLineType.PAUSE_INIT_UPDATE;
		}
		if(currentLine.contains("Concurrent update")){ 
			return LogLineType.CONCURRENT_UPDATE;	
		}
		if(currentLine.contains("Pause Final Update")) {
			return LogLineType.PAUSE_FINAL_UPDATE;
		}
		if(currentLine.contains("Concurrent reset bitmaps")) {
			return LogLineType.CONCURRENT_RESET_BITMAPS;	
		}
		
		// A line that begins with the phrase itself, with no uptime/level prefix, is not taken as
		// a Full or Degenerated pause. Only decorated log lines qualify.
		if(currentLine.contains("Pause Full") && currentLine.startsWith("Pause Full") == false) {
			return LogLineType.PAUSE_FULL;
		}
		if(currentLine.contains("Pause Degenerated GC") && currentLine.startsWith("Pause Degenerated GC") == false) {
			return LogLineType.PAUSE_DEGENERATED_GC;
		}
		
		return null;
	}
}
