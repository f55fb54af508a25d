/*
 * Assembles the GC report page as one HTML string from a GCAnalysisResult and supplies settings
 * that the graphs need. generate works in a fixed order. It runs ThroughputHTMLBuilder.process
 * first, then hands that builder to the KPI section, and asks DiamondGCAnalysisOrchestrator for
 * the problems before PremiumFeatureHTMLBuilder turns them into a heading. Each section is then
 * appended, and sections with nothing to show are skipped. toHeapSizeYAxisScale is also used by
 * JFreeChartBuilder, so the heap plots and their axis share one unit.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the GC report page from a GCAnalysisResult, section by section, through the fragment
 * builders (KPI, throughput, metadata threshold, problems, recommendations, time filter), and
 * gives the graph settings (date format, zone, heap unit).
 */
public class HTMLGCReporter {

	private static final Logger s_logger = LogManager.getLogger(HTMLGCReporter.class);

	/**
	 * computeXAxisFormat compares GCUtil.rawJVMDuration against these, so that duration is read as
	 * milliseconds.
	 */
	private static final long HOUR_MS = 3600000L;
	private static final long DAY_MS = 24 * HOUR_MS;
	private static final int MAX_LISTED_EVENTS = 20;

	/**
	 * Each icon snippet ends with a space so that the message appended after it does not touch the
	 * icon.
	 */
	public static String danger() {
		return "<i class=\"fa fa-exclamation-triangle\" style=\"color:#d9534f\"></i> ";
	}

	public static String warning() {
		return "<i class=\"fa fa-exclamation-circle\" style=\"color:#f0ad4e\"></i> ";
	}

	public static String newLine() {
		return "<br/>";
	}

	/**
	 * The time axis format for the log's span: date and time from one day on, hours and minutes
	 * from one hour on, else hours, minutes and seconds.
	 */
	public static DateFormat computeXAxisFormat(GCLog gcLog) {
		// Example: a log spanning 90 minutes gets hh_mm_tt and one spanning two days gets
		// MMM_D_HH_mm. Anything under an hour, an empty span included, gets hh_mm_ss.
		long duration = GCUtil.rawJVMDuration(gcLog);
		if (duration >= DAY_MS) {
			return DateFormat.MMM_D_HH_mm;
		}
		if (duration >= HOUR_MS) {
			return DateFormat.hh_mm_tt;
		}
		return DateFormat.hh_mm_ss;
	}

	/**
	 * True when the log tells stop-the-world pauses apart, so the pause graph has points.
	 */
	public static boolean displayPauseTimeGraph(GCAnalysisResult result) {
		// Every link of the chain is null-checked, so a partial result answers false instead of
		// throwing. A pause count of 0 also gives false.
		return result != null && result.getJVMHeapStats() != null && result.getJVMHeapStats().getGCStats() != null
				&& result.getJVMHeapStats().getGCStats().getPauseGCTimeStats() != null
				&& result.getJVMHeapStats().getGCStats().getPauseGCTimeStats().getCount() > 0;
	}

	/**
	 * The UTC offset of the first event's time, e.g. "+05:30", so that graphs show the log's own
	 * clock time. Uptime-only logs count from the epoch in UTC and give "+00:00".
	 */
	public String toZoneOffset(GCLog gcLog) {
		Calendar when = null;
		if (gcLog != null && gcLog.getGcEvents() != null) {
			// The first event that carries a time decides the offset, and later events are not
			// consulted.
			for (GCEvent gcEvent : gcLog.getGcEvents()) {
				if (gcEvent.getWhen() != null) {
					when = gcEvent.getWhen();
					break;
				}
			}
		}
		// getOffset at the event's own instant includes any daylight saving in force then.
		// Dividing by 60000 gives minutes, so 19_800_000 ms becomes 330 and -18_000_000 becomes
		// -300. With no timed event the offset is 0.
		int offsetMinutes = (when == null) ? 0 : when.getTimeZone().getOffset(when.getTimeInMillis()) / 60000;
		// The sign is written separately and both fields come from the magnitude, because -330 /
		// 60 and -330 % 60 would each carry a minus sign. So -300 prints "-05:00".
		int abs = Math.abs(offsetMinutes);
		return String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60);
	}

	/**
	 * The unit in which the largest heap size of the log reads at least 1 (mb, gb, ...); mb when
	 * the log has no heap sizes.
	 */
	public BytesFormatter.Format toHeapSizeYAxisScale(GCLog gcLog) {
		long max = 0;
		if (gcLog != null && gcLog.getGcEvents() != null) {
			for (GCEvent gcEvent : gcLog.getGcEvents()) {
				if (gcEvent.getOverallSize() == null) {
					continue;
				}
				// Start, end and allocated sizes, all in KB, are compared so that the unit fits
				// the largest value any heap graph can draw. Null sizes are skipped.
				for (Long size : new Long[] { gcEvent.getOverallSize().getStartHeapSize(), gcEvent.getOverallSize().getEndHeapSize(),
						gcEvent.getOverallSize().getAllocatedSize() }) {
					if (size != null) {
						max = Math.max(max, size);
					}
				}
			}
		}
		// Example: a largest size of 3_145_728 KB is 3 GB, so gb is chosen. preferedFormat expects
		// KB, which is how the events hold sizes.
		return (max == 0) ? BytesFormatter.Format.mb : BytesFormatter.preferedFormat(max);
	}

	/**
	 * The report page's body for the result: file and links, problems, JVM memory size, KPIs, GC
	 * statistics, duration histogram, long pauses, memory leak, consecutive and frequent full GCs,
	 * GC threads waiting for resources, metadata threshold, GC causes and recommendations. An
	 * error message for a null result.
	 */
	public String generate(GCAnalysisResult result, HttpServletRequest request) {
		// Without the log or the heap stats no section can be built, so a fixed message replaces
		// the whole page.
		if (result == null || result.getGcLog() == null || result.getJVMHeapStats() == null) {
			return "<p>No GC report available. Please upload a GC log.</p>";
		}
		StringBuilder html = new StringBuilder();
		try {
			ContentProvider cp = new ContentProvider();
			JVMHeapStats heapStats = result.getJVMHeapStats();
			GCStats gcStats = heapStats.getGCStats();
			// process runs here, before this same builder is passed to KPIHTMLBuilder.kpiContent
			// and rendered after it.
			ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
			throughputHTMLBuilder.process(result, request);

			html.append("<h1>GC Report</h1>");
			html.append("<p>File: ").append(escape(result.getOrignalFileName())).append("</p>");
			appendLinks(html, result);

			// The detected problems feed both the premium-feature heading and the bullet list
			// under it, and each bullet gets the danger icon.
			List<GCProblemType> problems = DiamondGCAnalysisOrchestrator.detectProblems(result, request);
			PremiumFeatureHTMLBuilder premiumFeature = new PremiumFeatureHTMLBuilder();
			premiumFeature.process(problems, result);
			html.append("<h2>").append(premiumFeature.heading()).append("</h2><ul>");
			for (GCProblemType problem : problems) {
				html.append("<li>").append(danger()).append(problem.getDescription()).append("</li>");
			}
			html.append("</ul>");

			// The time range block is added only when StringUtil.isValid accepts the dropdown
			// markup.
			String timeFilter = new TimeFilterUIOptionsBuilder().buildTimeFilterDropdown(result);
			if (StringUtil.isValid(timeFilter)) {
				html.append("<h2>Time Range</h2><ul>").append(timeFilter).append("</ul>");
			}

			html.append("<h2>JVM Memory Size</h2>").append(memoryTable(heapStats));

			html.append("<h2>Key Performance Indicators</h2>")
					.append(KPIHTMLBuilder.kpiContent(result, heapStats, throughputHTMLBuilder, cp))
					.append(throughputHTMLBuilder.fireDrillIcon()).append(throughputHTMLBuilder.toThroughputContent());

			html.append("<h2>GC Statistics</h2>").append(statisticsTable(result, gcStats));

			// On this page the group bounds are always printed in seconds.
			html.append("<h2>GC Duration</h2>")
					.append(GCDurationHTMLBuilder.buildGCDurationSummary(result, gcStats.getGcDurationGroups(), TimeUnitType.SECOND));

			// Each problem section carries its own advice widget from BusinessOppurtunity,
			// rendered for this request.
			appendEvents(html, "Long GC Pauses", gcStats.getLongPauses(), BusinessOppurtunity.LONG_PAUSE.widget(request));
			if (result.isMemoryLeak()) {
				html.append("<h2>Memory Leak</h2><p>").append(danger()).append(GCProblemType.MEMORY_LEAK.getDescription())
						.append(newLine()).append(BusinessOppurtunity.MEMORY_LEAK.widget(request)).append("</p>");
			}
			appendConsecutiveFullGCs(html, result, request);
			if (Boolean.TRUE.equals(result.getIsFrequentFullGC())) {
				html.append("<h2>Frequent Full GCs</h2><p>").append(danger()).append(GCProblemType.FREQUENT_FULL_GC.getDescription());
				if (result.getFrequentFullGCSolution() != null) {
					for (DiamondSolutionProvider.Solution solution : result.getFrequentFullGCSolution()) {
						html.append(newLine()).append("Suggested: ").append(solution);
					}
				}
				html.append("</p>");
			}
			appendEvents(html, "Real time greater than user + sys time", result.getRealTimeHigherThanUserAndSystem(),
					BusinessOppurtunity.APP_WAITING_FOR_RESOURCES.widget(request));
			appendEvents(html, "Sys time greater than user time", result.getSysTimeHigherThanUser(),
					BusinessOppurtunity.SYS_MORE_THAN_USER_TIME.widget(request));

			MetadataThresholdHTMLBuilder metadataThreshold = new MetadataThresholdHTMLBuilder();
			metadataThreshold.process(result);
			// The metadata section is left out when its content is exactly "None.".
			if (!"None.".equals(metadataThreshold.toContent())) {
				html.append("<h2>Metadata GC Threshold</h2><p>").append(metadataThreshold.fireDrillIcon())
						.append(metadataThreshold.toContent()).append("</p>");
			}

			if (result.getGcCauseStats() != null && !result.getGcCauseStats().isEmpty()) {
				html.append("<h2>GC Causes</h2>").append(GCCauseHTMLBuilder.buildGCCauseTable(result.getGcCauseStats()));
			}

			if (RecommendationHTMLBuilder.isRecommendationsPresent(result)) {
				// Cause-based and heap-size recommendations share one list, with the cause-based
				// ones first.
				html.append("<h2>Recommendations</h2><ul>").append(RecommendationHTMLBuilder.getContent(result.getGCCauseRecommendations()))
						.append(RecommendationHTMLBuilder.getContent(result.getJvmHeapSizeRecommendations())).append("</ul>");
			}
		} catch (Exception e) {
			// The failure is logged and the markup built so far is returned, so a failing section
			// cuts the page short instead of failing the request.
			s_logger.error("Failed to build the GC report: " + ExceptionUtil.getDetails(e));
		}
		return html.toString();
	}

	/**
	 * The share link, the JSON export of the events and the form that regroups the GC durations.
	 */
	private static void appendLinks(StringBuilder html, GCAnalysisResult result) {
		// Without an archived file there is nothing to share or regroup, so neither the links nor
		// the form are added.
		String filePath = result.getArchivedfilePath();
		if (!StringUtil.isValid(filePath)) {
			return;
		}
		String shareURL = MyGCReportURLGeneratorServlet.generateURLWithOutPath(filePath);
		// The hidden field takes everything after the first "p=" in the share URL, so the regroup
		// request carries the same p value as the share link.
		String p = shareURL.substring(shareURL.indexOf("p=") + 2);
		// The form sends p, the group size i and the unit tu to gc-duration-compute by GET.
		html.append("<p><a href=\"").append(shareURL).append("\">Share this report</a> | ")
				.append("<a href=\"data-exporter?d=GC_DURATION\">Export the GC events (JSON)</a></p>")
				.append("<form action=\"gc-duration-compute\" method=\"get\"><input type=\"hidden\" name=\"p\" value=\"").append(p)
				.append("\">GC durations in groups of <input type=\"text\" name=\"i\" size=\"6\"> <select name=\"tu\">")
				.append("<option>ms</option><option>sec</option></select> <input type=\"submit\" value=\"Regroup\"></form>");
	}

	private static String memoryTable(JVMHeapStats heapStats) {
		StringBuilder table = new StringBuilder("<table border='1'><tr><th>Generation</th><th>Allocated</th><th>Peak</th></tr>");
		row(table, "Young Generation", heapStats.getYoungGenSize(), heapStats.getPeakYoungGenSize());
		row(table, "Old Generation", heapStats.getOldGenSize(), heapStats.getPeakOldGenSize());
		row(table, "Perm Generation", heapStats.getPermGenSize(), heapStats.getPeakPermGenSize());
		row(table, "Metaspace", heapStats.getMetaSpaceSize(), heapStats.getPeakMetaSpaceSize());
		row(table, "Total", heapStats.getOverallSize(), heapStats.getPeakOverallSize());
		return table.append("</table>").toString();
	}

	private static void row(StringBuilder table, String name, Long allocatedKB, Long peakKB) {
		// A generation whose allocated and peak sizes are both 0 gets no row. When only one of
		// them is 0, that cell shows "n/a".
		if (allocatedKB == 0 && peakKB == 0) {
			return;
		}
		// Sizes are in KB, so BytesFormatter.toString picks the unit: 1_048_576 shows as "1 gb".
		table.append("<tr><td>").append(name).append("</td><td>").append(allocatedKB == 0 ? "n/a" : BytesFormatter.toString(allocatedKB))
				.append("</td><td>").append(peakKB == 0 ? "n/a" : BytesFormatter.toString(peakKB)).append("</td></tr>");
	}

	private static String statisticsTable(GCAnalysisResult result, GCStats gcStats) {
		// Cumulative, average and maximum GC times are multiplied by 1000 to turn seconds into the
		// milliseconds prettyTime expects. The average interval and the JVM duration are passed
		// unscaled.
		return new StringBuilder("<table border='1'>")
				.append("<tr><th>Total GC count</th><td>").append(gcStats.getGcCount()).append("</td></tr>")
				.append("<tr><th>Young GC count</th><td>").append(gcStats.getYoungGCCount()).append("</td></tr>")
				.append("<tr><th>Full GC count</th><td>").append(gcStats.getFullGCCount()).append("</td></tr>")
				.append("<tr><th>Total GC time</th><td>").append(DataFormatter.prettyTime(gcStats.getGcCumulativeTime() * 1000)).append("</td></tr>")
				.append("<tr><th>Avg GC time</th><td>").append(DataFormatter.prettyTime(gcStats.getGcAvgTime() * 1000)).append("</td></tr>")
				.append("<tr><th>Max GC time</th><td>").append(DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000)).append("</td></tr>")
				.append("<tr><th>Avg GC interval</th><td>").append(DataFormatter.prettyTime(gcStats.getGcAvgIterval())).append("</td></tr>")
				.append("<tr><th>Total reclaimed</th><td>").append(BytesFormatter.toString(gcStats.getTotalReclaimedSize())).append("</td></tr>")
				.append("<tr><th>Total created</th><td>").append(BytesFormatter.toString(result.getGcLog().getTotalCreatedBytes())).append("</td></tr>")
				.append("<tr><th>Duration</th><td>").append(DataFormatter.prettyTime((float) GCUtil.rawJVMDuration(result.getGcLog()))).append("</td></tr>")
				.append("</table>").toString();
	}

	/**
	 * A section listing up to MAX_LISTED_EVENTS events (time, type, duration) with its advice
	 * widget; nothing for no events.
	 */
	private static void appendEvents(StringBuilder html, String title, List<GCEvent> events, String widget) {
		if (events == null || events.isEmpty()) {
			return;
		}
		html.append("<h2>").append(title).append(" (").append(events.size()).append(")</h2><p>").append(danger()).append(widget)
				.append("</p><table border='1'><tr><th>Time</th><th>Type</th><th>Duration</th></tr>");
		// subList keeps at most MAX_LISTED_EVENTS rows, so 35 events list the first 20 while the
		// heading still reads 35.
		for (GCEvent event : events.subList(0, Math.min(MAX_LISTED_EVENTS, events.size()))) {
			// Real time is in seconds and is multiplied by 1000 for prettyTime. A missing time,
			// type or duration leaves an empty cell.
			html.append("<tr><td>").append(event.getGcEventWhen() != null ? escape(event.getGcEventWhen().toString()) : "")
					.append("</td><td>").append(event.getGcEventType() != null ? event.getGcEventType() : "").append("</td><td>")
					.append(event.getGcTime() != null ? DataFormatter.prettyTime(event.getGcTime().getRealTime() * 1000) : "")
					.append("</td></tr>");
		}
		html.append("</table>");
	}

	private static void appendConsecutiveFullGCs(StringBuilder html, GCAnalysisResult result, HttpServletRequest request) {
		// The section is drawn whenever the list exists, even an empty one. Only a null stats
		// object or a null list skips it.
		if (result.getConsecutiveFullGCStats() == null || result.getConsecutiveFullGCStats().getConsecutiveGCEvents() == null) {
			return;
		}
		List<ConsecutiveGCEvent> runs = result.getConsecutiveFullGCStats().getConsecutiveGCEvents();
		html.append("<h2>Consecutive Full GCs</h2><p>").append(danger()).append(GCProblemType.CONS_FULL_GC.getDescription())
				.append(newLine()).append(BusinessOppurtunity.CONSECUTIVE_FULL_GC.widget(request)).append("</p><ul>");
		for (ConsecutiveGCEvent run : runs) {
			GCEvent start = run.getStartEvent();
			// Each run shows its length and the time of its first event, or "?" when that time is
			// missing.
			html.append("<li>").append(run.getConsecutiveOccuranceCount()).append(" Full GCs from ")
					.append(start.getGcEventWhen() != null ? escape(start.getGcEventWhen().toString()) : "?").append("</li>");
		}
		html.append("</ul>");
	}

	private static String escape(String text) {
		// Null becomes an empty cell instead of the text "null".
		return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
	}
}
