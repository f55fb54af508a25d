/*
 * Drives the analysis of one parsed GC log. orchestrate computes heap and GC statistics first,
 * because the long pause, leak and cause analyzers read them, then runs each check and stores its
 * finding in a new GCAnalysisResult. Checks run through analyze, so a failing one yields null
 * instead of stopping the rest. detectProblems later reads that result to list the problems to
 * report. The file path is put in the log ThreadContext for the messages written during the run.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.solution.FrequentFullGCSolutionProvider;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.entity.GCThreshold;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Runs the analyzers over a parsed GC log, in order, and collects their findings in a
 * GCAnalysisResult.
 */
public class DiamondGCAnalysisOrchestrator {

	private final static Logger s_logger = LogManager.getLogger(DiamondGCAnalysisOrchestrator.class);

	/**
	 * Heap and GC statistics, pause and concurrent times (G1 per subtype), long pauses, the GC
	 * duration groups, consecutive full GCs, memory leak, frequent full GCs, events whose real time
	 * exceeds user + sys or whose sys time exceeds user, GC cause statistics and the
	 * recommendations. The log is expected to be filtered already by tf.
	 *
	 * @return null when the log has no events.
	 */
	public GCAnalysisResult orchestrate(GCLog gcLog, String filePath, GCThreshold threshold, TimeFilterInput tf,
			HttpServletRequest request) {
		// An empty log returns null before any result is built, so callers must handle null.
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
			s_logger.info("No GC events to analyse in " + filePath);
			return null;
		}
		// Tags this thread's log lines with the file; String.valueOf turns a null path into
		// "null".
		ThreadContext.put("FILE", String.valueOf(filePath));
		GCAnalysisResult result = new GCAnalysisResult();
		result.setGcLog(gcLog);
		result.setArchivedfilePath(filePath);

		JVMHeapStats heapStats = HeapStatsComputer.compute(gcLog);
		// The steps below write into this gcStats and hand it on to later analyzers.
		GCStats gcStats = heapStats.getGCStats();
		// Only G1 logs that are not Java 9 multi-line logs get per-subtype pause and concurrent
		// times; all other logs keep whatever times gcStats already holds.
		if (gcLog.isG1GCLog() && !gcLog.isJava9MultiLineGCLog()) {
			G1GCStatsComputer g1GCStatsComputer = new G1GCStatsComputer();
			g1GCStatsComputer.analyze(gcLog, request);
			// If the G1 computer found nothing, the earlier times are kept rather than replaced
			// with null.
			if (g1GCStatsComputer.getPauseGCTimeStats() != null) {
				gcStats.setPauseGCTimeStats(g1GCStatsComputer.getPauseGCTimeStats());
				gcStats.setConcurrentGCTimeStats(g1GCStatsComputer.getConcurrentGCTimeStats());
			}
		}
		result.setJVMHeapStats(heapStats);

		// gcStats and the user's threshold must be set before analyze runs. A failure returns
		// null, which leaves longPauses null.
		LongPauseAnalyzer longPauseAnalyzer = new LongPauseAnalyzer(request);
		longPauseAnalyzer.setGCStats(gcStats);
		longPauseAnalyzer.setThreshold(threshold);
		gcStats.setLongPauses(toEvents(longPauseAnalyzer.analyze(gcLog, request)));

		// This runs outside analyze and fills the duration groups into heapStats, so an exception
		// here ends orchestrate.
		GCDurationAnalyzer.computeGCDurationSummary(heapStats, gcLog);

		// analyze returns Object, so the result is cast back; null means either no qualifying run
		// or a failure.
		ConsecutiveFullGCStats consecutiveFullGCStats = (ConsecutiveFullGCStats) new ConsecutiveFullGCAnalyzer().analyze(gcLog, request);
		result.setConsecutiveFullGCStats(consecutiveFullGCStats);

		MemoryLeakAnalyzer memoryLeakAnalyzer = new MemoryLeakAnalyzer();
		memoryLeakAnalyzer.setHeapStats(heapStats);
		// The leak check reads both the heap stats and the consecutive full GC runs, so it must
		// follow both of those steps.
		memoryLeakAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		// Boolean.TRUE.equals turns a null result, from a failure, into false.
		result.setIsMemoryLeak(Boolean.TRUE.equals(memoryLeakAnalyzer.analyze(gcLog, request)));

		Boolean isFrequentFullGC = (Boolean) new FrequentFullGCAnalyzer().analyze(gcLog, request);
		// Unlike the leak flag, this is stored as it is and may be null, which is why
		// detectProblems tests it with Boolean.TRUE.equals.
		result.setIsFrequentFullGC(isFrequentFullGC);
		if (Boolean.TRUE.equals(isFrequentFullGC)) {
			result.setFrequentFullGCSolution(new FrequentFullGCSolutionProvider().solution(gcLog));
		}

		// This step runs without the analyze wrapper, but each event is judged inside its own try.
		computeTimeAnomalies(gcLog, result);

		GCCauseStatsAnalyzer gcCauseStatsAnalyzer = new GCCauseStatsAnalyzer();
		gcCauseStatsAnalyzer.setGCStats(gcStats);
		// The cause analyzer reads gcStats and also collects recommendations, which are read only
		// after analyze has run.
		result.setGcCauseStats(toCauses(gcCauseStatsAnalyzer.analyze(gcLog, request)));
		result.addGCCauseRecommendations(gcCauseStatsAnalyzer.getRecommendations());

		// Heap size advice and flag advice go into the same recommendation list, heap advice
		// first.
		result.addJVMHeapSizeRecommendations(HeapStatsComputer.heapRecommendations(heapStats));
		result.addJVMHeapSizeRecommendations(flagRecommendations(gcLog, request));
		return result;
	}

	/**
	 * The problems a result shows: memory leak, long pauses, consecutive full GCs, frequent full
	 * GCs and poor throughput.
	 */
	public static List<GCProblemType> detectProblems(GCAnalysisResult result, HttpServletRequest request) {
		List<GCProblemType> problems = new ArrayList<GCProblemType>();
		if (result == null) {
			return problems;
		}
		if (result.isMemoryLeak()) {
			problems.add(GCProblemType.MEMORY_LEAK);
		}
		// A missing heap stats object counts as having no long pauses rather than as an error.
		GCStats gcStats = result.getJVMHeapStats() != null ? result.getJVMHeapStats().getGCStats() : null;
		if (gcStats != null && gcStats.getLongPauses() != null && !gcStats.getLongPauses().isEmpty()) {
			problems.add(GCProblemType.LONG_PAUSE);
		}
		if (result.getConsecutiveFullGCStats() != null && result.getConsecutiveFullGCStats().getConsecutiveGCEvents() != null
				&& !result.getConsecutiveFullGCStats().getConsecutiveGCEvents().isEmpty()) {
			problems.add(GCProblemType.CONS_FULL_GC);
		}
		if (Boolean.TRUE.equals(result.getIsFrequentFullGC())) {
			problems.add(GCProblemType.FREQUENT_FULL_GC);
		}
		// Throughput is judged by ThroughputHTMLBuilder: process must run before getSeverity is
		// read, and any severity it sets counts as poor throughput.
		ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
		throughputHTMLBuilder.process(result, request);
		if (throughputHTMLBuilder.getSeverity() != null) {
			problems.add(GCProblemType.POOR_THROUGHPUT);
		}
		return problems;
	}

	/**
	 * Per event, or per phase when the event has collector detail: real time above user + sys, and
	 * sys time above user.
	 */
	private static void computeTimeAnomalies(GCLog gcLog, GCAnalysisResult result) {
		List<GCEvent> realHigher = new ArrayList<GCEvent>();
		List<GCEvent> sysHigher = new ArrayList<GCEvent>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			try {
				GCEventDetail detail = gcEvent.getGCEventDetail();
				// With collector detail, the detail's own lists replace the event-level checks,
				// and continue skips those checks so the event is not counted twice.
				if (detail != null) {
					addAll(realHigher, detail.realTimeHigherThanUserAndSystem());
					addAll(sysHigher, detail.sysTimeHigherThanUser());
					continue;
				}
				if (TimeAnalyzer.isRealTimeHigherThanUserAndSystem(gcEvent.getGcTime())) {
					realHigher.add(gcEvent);
				}
				if (TimeAnalyzer.isSysTimeHigherThanUser(gcEvent.getGcTime())) {
					sysHigher.add(gcEvent);
				}
			} catch (Exception e) {
				// A failure on one event is logged briefly and the loop moves on to the next
				// event.
				s_logger.error("Failed to judge the times of " + gcEvent + ": " + ExceptionUtil.getBriefDetails(e));
			}
		}
		result.setRealTimeHigherThanUserAndSystem(realHigher);
		result.setSysTimeHigherThanUser(sysHigher);
	}

	/**
	 * Advice from the JVM arguments the log records and from the collector in use.
	 */
	private static List<Recommendation> flagRecommendations(GCLog gcLog, HttpServletRequest request) {
		List<Recommendation> recommendations = new ArrayList<Recommendation>();
		CommandLineFlags flags = gcLog.getCommandLineFlags();
		// String deduplication is suggested only for G1 logs that record flags without
		// UseStringDeduplication; a log that records no flags gets no such suggestion.
		if (gcLog.isG1GCLog() && flags != null && !CommandLineFlags.contains(flags, "UseStringDeduplication")) {
			recommendations.add(RecommendationBuilder.stringDeDup(request));
		}
		// These two checks pass flags even when it is null, leaving that case to
		// CommandLineFlags.contains.
		if (CommandLineFlags.contains(flags, "+UseCompressedOops")) {
			recommendations.add(RecommendationBuilder.compressedOOps(request));
		}
		if (CommandLineFlags.contains(flags, "+UseGCLogFileRotation")) {
			recommendations.add(RecommendationBuilder.gcLogFileRotation(request));
		}
		// CMS logs always get the deprecation advice, whatever flags they record.
		if (gcLog.isCMSGCLog()) {
			recommendations.add(RecommendationBuilder.cmsDeprecated(request));
		}
		return recommendations;
	}

	private static void addAll(List<GCEvent> target, List<GCEvent> events) {
		if (events != null) {
			target.addAll(events);
		}
	}

	/**
	 * Only the List type is checked by this cast; element types are not checked because of
	 * erasure, so a wrong element type shows up only when an element is read.
	 */
	@SuppressWarnings("unchecked")
	private static List<GCEvent> toEvents(Object events) {
		return (List<GCEvent>) events;
	}

	@SuppressWarnings("unchecked")
	private static List<GCCauseDisplayData> toCauses(Object causes) {
		return (List<GCCauseDisplayData>) causes;
	}
}
