/*
 * Accumulates what is parsed from one garbage-collector log: the event list, collector-kind flags,
 * timestamps, safepoints, tenuring data, allocation stalls, string-deduplication events and
 * assorted metrics. A parser fills it through the add and set methods, and readers then use the
 * getters. Most lists are created lazily on the first add, so their getters return null until
 * something is added; safepoints and the failure-count map start empty. The collector flags are
 * independent booleans that GCLogType maps to and from a single kind.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.diamondgc.parser.GCParserType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCLog {

	private static final Logger s_logger = LogManager.getLogger(GCLog.class);

	/**
	 * Source of the value reported by getTimestampType; null until a parser type is set.
	 */
	private GCParserType parserType;

	private long rawJVMDuration;

	/**
	 * Set directly, or copied out of OtherParameters by setOParams.
	 */
	private GCEventCalendar initialTimeStamp;

	/**
	 * Null until the first addGCEvent, evaluateAndAddGCEvent or setGCEvent call, or an explicit
	 * setGcEvents.
	 */
	private List<GCEvent> gcEvents;

	private boolean isNewLogInSameFile;

	private boolean isGCDurationGraph;
	private Calendar prevLogFileLastTimeStamp;

	private GCEventCalendar startTimeStamp;

	private GCEventCalendar endTimeStamp;

	private boolean isParsingComplete;

	/**
	 * Keyed by a string label. It starts as an empty map and is replaced as a whole by
	 * setFailuresCount.
	 */
	private Map<String, GCCauseData> failuresCount = new HashMap<String, GCCauseData>();

	private boolean isG1GCLog;

	private boolean isCMSGCLog;

	private boolean isIBMGCLog;

	private boolean isIBMOldGCLog;

	private boolean isShenandoahGCLog;

	private boolean isZGCLog;

	private boolean isAndroidGCLog;

	private boolean isJava9multiLineGCLog;

	private boolean isUnifiedGCLog;

	private CommandLineFlags commandLineFlags;

	private long totalCreatedBytes;

	/**
	 * Created eagerly, unlike the other event lists, so addSafePoint needs no null check.
	 */
	private List<SafePoint> safePoints = new ArrayList<>();

	private List<SimpleEvent> allocationStalls;

	private TenuringSummaryData tenuringSummaryData;

	private List<TenuringData> tenuringDatas;

	private long heapRegionSize;

	private boolean isMetaspaceUCCRPresent;

	private JStatMetrics jstatMetrics;

	private List<StringDedupEvent> stringDedupEvents;

	/**
	 * True when any of the ZGC, Android or Shenandoah flags is set. A log with only the G1 or CMS
	 * flag gives false.
	 */
	public boolean isSingleGeneration() {
		return isZGCLog || isAndroidGCLog || isShenandoahGCLog;
	}

	public void addStringDedupEvent(StringDedupEvent dedupEvent) {
		if (this.stringDedupEvents == null) {
			this.stringDedupEvents = new ArrayList<>();
		}
		this.stringDedupEvents.add(dedupEvent);
	}

	/**
	 * Returns the most recently added dedup event, or null when the list was never created or is
	 * empty.
	 */
	public StringDedupEvent recentStringDedupEvent() {
		if (this.stringDedupEvents == null || this.stringDedupEvents.isEmpty()) {
			return null;
		}
		int size = this.stringDedupEvents.size();
		return this.stringDedupEvents.get(size-1);
	}

	public void addGCEvent(GCEvent gcEvent) {
		if (this.gcEvents == null) {
			this.gcEvents = new ArrayList<GCEvent>();
		}
		this.gcEvents.add(gcEvent);
	}

	/**
	 * Replaces the event at index in place. The index must be below the current event count,
	 * because ArrayList.set throws IndexOutOfBoundsException otherwise. That includes the case
	 * where the list was only just created empty here.
	 */
	public void setGCEvent(GCEvent gcEvent, int index) {
		if (this.gcEvents == null) {
			this.gcEvents = new ArrayList<GCEvent>();
		}
		this.gcEvents.set(index, gcEvent);
	}

	public void addTenuringData(TenuringData tenuringData) {
		if (this.tenuringDatas == null) {
			this.tenuringDatas = new ArrayList<>();
		}
		this.tenuringDatas.add(tenuringData);
	}

	/**
	 * Copies only the initial timestamp out of oParams; a null argument leaves this log untouched.
	 */
	public void setOParams(OtherParameters oParams) {
		if (oParams == null) {
			return;
		}
		
		this.setInitialTimeStamp(oParams.getInitialTimeStamp());
		
	}

	/**
	 * Unlike addGCEvent, this drops events that fail GCEvent.isValidEvent. It only logs an info
	 * message, so the caller gets no signal that the event was rejected.
	 */
	public void evaluateAndAddGCEvent(GCEvent gcEvent) {
		if (!GCEvent.isValidEvent(gcEvent)) {
			s_logger.info("Not a valid event");
			return;
		}
		
		if (this.gcEvents == null) {
			this.gcEvents = new ArrayList<GCEvent>();
		}
		this.gcEvents.add(gcEvent);
	}

	/**
	 * Writes one line per event using each event's own toString, each followed by a newline. Gives
	 * an empty string when no event was ever added.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		if (this.gcEvents == null) {
			return sb.toString();
		}
		
		for (GCEvent ge: this.gcEvents) {
			sb.append(ge);
			sb.append("\n");
		}		

		return sb.toString();
	}

	public void addAllocationStall(SimpleEvent simpleEvent) {
		if (this.allocationStalls == null) {
			this.allocationStalls = new ArrayList<>();
		}
		this.allocationStalls.add(simpleEvent);
	}

	/**
	 * Returns the live list rather than a copy; it may be null.
	 */
	public List<GCEvent> getGcEvents() {
		return gcEvents;
	}

	/**
	 * Stores the given list reference itself, so later adds go into the caller's list.
	 */
	public void setGcEvents(List<GCEvent> gcEvents) {
		this.gcEvents = gcEvents;
	}

	public GCEventCalendar getInitialTimeStamp() {
		return initialTimeStamp;
	}

	public boolean isNewLogInSameFile() {
		return this.isNewLogInSameFile;
	}

	public Calendar getPrevLogFileLastTimeStamp() {
		return prevLogFileLastTimeStamp;
	}

	public void setInitialTimeStamp(GCEventCalendar when) {
		this.initialTimeStamp = when;
	}

	public void setNewLogInSameFile(boolean isNewLogInSameFile) {
		this.isNewLogInSameFile = isNewLogInSameFile;
	}

	public void setPrevLogFileLastTimeStamp(Calendar lastTimeStamp) {
		this.prevLogFileLastTimeStamp = lastTimeStamp;
	}

	public Map<String, GCCauseData> getFailuresCount() {
		return failuresCount;
	}

	public void setFailuresCount(Map<String, GCCauseData> failuresCount) {
		this.failuresCount = failuresCount;
	}

	public boolean isG1GCLog() {
		return isG1GCLog;
	}

	public void setG1GCLog(boolean isG1GCLog) {
		this.isG1GCLog = isG1GCLog;
	}

	public boolean isShenandoahGCLog() {
		return isShenandoahGCLog;
	}

	public void setShenandoahGCLog(boolean isShenandoahGCLog) {
		this.isShenandoahGCLog = isShenandoahGCLog;
	}

	public boolean isAndroidGCLog() {
		return isAndroidGCLog;
	}

	public void setAndroidGCLog(boolean isAndroidGCLog) {
		this.isAndroidGCLog = isAndroidGCLog;
	}

	public CommandLineFlags getCommandLineFlags() {
		return commandLineFlags;
	}

	public void setCommandLineFlags(CommandLineFlags commandLineFlags) {
		this.commandLineFlags = commandLineFlags;
	}

	public TenuringSummaryData getTenuringSummaryData() {
		return tenuringSummaryData;
	}

	public void setTenuringSummaryData(TenuringSummaryData tenuringSummaryData) {
		this.tenuringSummaryData = tenuringSummaryData;
	}

	public List<TenuringData> getTenuringDatas() {
		return tenuringDatas;
	}

	public void setTenuringDatas(List<TenuringData> tenuringDatas) {
		this.tenuringDatas = tenuringDatas;
	}

	public void addSafePoint(SafePoint safePoint) {
		this.safePoints.add(safePoint);
	}

	public List<SafePoint> getSafePoints() {
		return safePoints;
	}

	public void setSafePoints(List<SafePoint> safePoints) {
		this.safePoints = safePoints;
	}

	public boolean isIBMGCLog() {
		return isIBMGCLog;
	}

	public void setIBMGCLog(boolean isIBMGCLog) {
		this.isIBMGCLog = isIBMGCLog;
	}

	public boolean isIBMOldGCLog() {
		return isIBMOldGCLog;
	}

	public void setIBMOldGCLog(boolean isIBMOldGCLog) {
		this.isIBMOldGCLog = isIBMOldGCLog;
	}

	public boolean isJava9MultiLineGCLog() {
		return isJava9multiLineGCLog;
	}

	public void setJava9MultiLineGCLog(boolean isJava9GCLog) {
		this.isJava9multiLineGCLog = isJava9GCLog;
	}

	public long getHeapRegionSize() {
		return heapRegionSize;
	}

	public void setHeapRegionSize(long heapRegionSize) {
		this.heapRegionSize = heapRegionSize;
	}

	public boolean isCMSGCLog() {
		return isCMSGCLog;
	}

	public void setCMSGCLog(boolean isCMSGCLog) {
		this.isCMSGCLog = isCMSGCLog;
	}

	public boolean isZGCLog() {
		return isZGCLog;
	}

	public void setZGCLog(boolean isZGCLog) {
		this.isZGCLog = isZGCLog;
	}

	public boolean isUnifiedGCLog() {
		return isUnifiedGCLog;
	}

	public void setUnifiedGCLog(boolean isUnifiedGCLog) {
		this.isUnifiedGCLog = isUnifiedGCLog;
	}

	public GCEventCalendar getEndTimeStamp() {
		return endTimeStamp;
	}

	public void setEndTimeStamp(GCEventCalendar endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}

	public GCEventCalendar getStartTimeStamp() {
		return startTimeStamp;
	}

	public void setStartTimeStamp(GCEventCalendar startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public long getTotalCreatedBytes() {
		return totalCreatedBytes;
	}

	public void setTotalCreatedBytes(long totalCreatedBytes) {
		this.totalCreatedBytes = totalCreatedBytes;
	}

	/**
	 * Derived from the parser type rather than stored; null when no parser type was assigned.
	 */
	public TimestampType getTimestampType() {
		if (this.parserType != null) {
			return this.parserType.getTimestampType();
		}
		
		return null;
	}

	public boolean isParsingComplete() {
		return isParsingComplete;
	}

	public void setParsingComplete(boolean isParsingComplete) {
		this.isParsingComplete = isParsingComplete;
	}

	public long getRawJVMDuration() {
		return rawJVMDuration;
	}

	public void setRawJVMDuration(long rawJVMDuration) {
		this.rawJVMDuration = rawJVMDuration;
	}

	public GCParserType getParserType() {
		return parserType;
	}

	public void setParserType(GCParserType parserType) {
		this.parserType = parserType;
	}

	public List<SimpleEvent> getAllocationStalls() {
		return allocationStalls;
	}

	public void setAllocationStalls(List<SimpleEvent> allocationStalls) {
		this.allocationStalls = allocationStalls;
	}

	public boolean isMetaspaceUCCRPresent() {
		return isMetaspaceUCCRPresent;
	}

	public void setMetaspaceUCCRPresent(boolean isMetaspaceUCCRPresent) {
		this.isMetaspaceUCCRPresent = isMetaspaceUCCRPresent;
	}

	public boolean isGCDurationGraph() {
		return isGCDurationGraph;
	}

	public void setGCDurationGraph(boolean isGCDurationGraph) {
		this.isGCDurationGraph = isGCDurationGraph;
	}

	public JStatMetrics getJstatMetrics() {
		return jstatMetrics;
	}

	public void setJstatMetrics(JStatMetrics jstatMetrics) {
		this.jstatMetrics = jstatMetrics;
	}

	public List<StringDedupEvent> getStringDedupEvents() {
		return stringDedupEvents;
	}

	public void setStringDedupEvents(List<StringDedupEvent> stringDedupEvents) {
		this.stringDedupEvents = stringDedupEvents;
	}

}
