/*
 * Turns GC analysis results into the throughput and latency figures of a KPI section, as Float
 * values and as HTML fragments. Throughput is 100 minus the GC time percentage read from a
 * ThroughputHTMLBuilder. Latency prefers jstat metrics when the GC log carries them, then pause-GC
 * statistics, then overall GC statistics. kpiContent joins both under numbered badges, with labels
 * passed through a ContentProvider. All methods are static and share no state.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KPIHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(KPIHTMLBuilder.class);

	public static final String THROUGHPUT_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.\"></i>";
	public static final String AVG_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the average amount of time taken by one single Garbage collection event to run.\"></i>";
	public static final String MAX_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one single Garbage collection event to run.\"></i>";
	public static final String STW_AVG_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the average amount of time taken by one Stop the World GC.\"></i>";
	public static final String STW_MAX_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one Stop the World GC to run.\"></i>";
	/**
	 * PREFIX_TEXT and SUFFIX_TEXT wrap a step number in a badge, as kpiContent does for 1 and 2.
	 */
	public static final String PREFIX_TEXT = "<span class=\"badge\" style=\"background-color:#000;\">";
	public static final String SUFFIX_TEXT = "</span>";

	/**
	 * Returns null when the GC time percentage is zero or below, or when reading it throws; unlike
	 * calculateThroughput there is no retry with 4. Example: a GC share of 2.5 gives
	 * decimalFormat(97.5, 3).
	 */
	public static Float calculateThroughputFloat(ThroughputHTMLBuilder throughputHTMLBuilder) {
		try {
			float GCTimePercentage = throughputHTMLBuilder.getGCTimePercentage();
			if (GCTimePercentage > 0) {
				return DataFormatter.decimalFormat(100.0f - GCTimePercentage, 3);
			} else {
				return null;
			}
		} catch (Exception e) {
			s_logger.error("Failed to calculate throughput: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * String form of the throughput with a percent sign, or n/a wherever calculateThroughputFloat
	 * would return null.
	 */
	public static String calculateThroughput(ThroughputHTMLBuilder throughputHTMLBuilder) {
		try {
			float GCTimePercentage = throughputHTMLBuilder.getGCTimePercentage();
			if (GCTimePercentage > 0) {
				float throughputPercentageFloat = DataFormatter.decimalFormat(100.0f - GCTimePercentage, 3);
				// The GC share is above zero here, yet the 3-argument result may equal 100.0; in
				// that case it is recomputed with 4 as the second argument.
				if (throughputPercentageFloat == 100.0) {
					throughputPercentageFloat = DataFormatter.decimalFormat(100.0f - GCTimePercentage, 4);
				}
				return throughputPercentageFloat + "%";
			} else {
				return "n/a";
			}
		} catch (Exception e) {
			s_logger.error("Failed to calculate throughput: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Average GC time scaled by 1000, or null when no source has data. Sources are tried in order:
	 * jstat totals, pause-GC stats with a positive count, then overall GC stats with a positive
	 * count. Example: jstat totals of 0.6 and 12 give 0.05 * 1000 = 50.
	 */
	public static Float computeAvgLatency(GCAnalysisResult gcResult) {
		GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
		JStatMetrics jstatMetrics = null;
		if (gcResult.getGcLog() != null && gcResult.getGcLog().getJstatMetrics() != null) {
			jstatMetrics = gcResult.getGcLog().getJstatMetrics();
		}
		if (jstatMetrics != null) {
			float avgGCTime = (jstatMetrics.computeTotalGCTime() / jstatMetrics.computeTotalGCCount()) * 1000;
			return avgGCTime;
		}
		if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
			float avgGCTime = gcStats.getPauseGCTimeStats().getAvgTime() * 1000;
			return avgGCTime;
		} else if (gcStats.getGcCount() > 0) {
			float avgGCTime = gcStats.getGcAvgTime() * 1000;
			return avgGCTime;
		}

		return null;
	}
	
	/**
	 * Takes the maximum from pause-GC stats first, then from overall GC stats, and returns null
	 * when neither has a positive count; it never reads jstat metrics.
	 */
	public static Float computeMaxLatency(GCAnalysisResult gcResult) {
		GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
		if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
			float maxGCTime = gcStats.getPauseGCTimeStats().getMaxTime() * 1000;
			return maxGCTime;
		} else if (gcStats.getGcCount() > 0) {
			float maxGCTime = gcStats.getGCMaxTime() * 1000;
			return maxGCTime; 
		}

		return null;
	}

	/**
	 * Follows the source order of computeAvgLatency, but gives the pause-stats case the Stop the
	 * World labels and tooltips and the other cases the plain GC ones. Times are scaled by 1000
	 * before DataFormatter.prettyTime, and with no usable source the result is the text n/a
	 * instead of a table.
	 */
	public static String computeLatency(GCStats gcStats, GCAnalysisResult gcResult, ContentProvider cp) {

		StringBuilder latencyHTMLContent = new StringBuilder();
		JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();
		if (jstatMetrics != null) {
			// Only the average comes from jstat; the maximum row still reads gcStats.getGCMaxTime.
			float avgGCTime = jstatMetrics.computeTotalGCTime() / jstatMetrics.computeTotalGCCount();
			latencyHTMLContent.append("<table id='customers' class='table table-bordered table-striped'>")
					.append("<tr><th>" + cp.getContent("Avg GC Time") + " " + AVG_GC_DESC + "</th><td><b>" + DataFormatter.prettyTime(avgGCTime * 1000)
							+ "</b></td></tr>")
					.append("<tr><th>" + cp.getContent("Max GC Time") + " " + MAX_GC_DESC + "</th><td><b>"
							+ DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000) + "</b></td></tr>")
					.append("</table>");
		} else if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
			latencyHTMLContent.append("<table id='customers' class='table table-bordered table-striped'>")
					.append("<tr><th>" + cp.getContent("Avg Pause GC Time") + " " + STW_AVG_GC_DESC + "</th><td><b>"
							+ DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getAvgTime() * 1000) + "</b></td></tr>")
					.append("<tr><th>" + cp.getContent("Max Pause GC Time") + " " + STW_MAX_GC_DESC + "</th><td><b>"
							+ DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getMaxTime() * 1000) + "</b></td></tr>")
					.append("</table>");

		} else if (gcStats.getGcCount() > 0) {
			latencyHTMLContent.append("<table id='customers' class='table table-bordered table-striped'>")
					.append("<tr><th>" + cp.getContent("Avg GC Time") + " " + AVG_GC_DESC + "</th><td><b>" + DataFormatter.prettyTime(gcStats.getGcAvgTime() * 1000)
							+ "</b></td></tr>")
					.append("<tr><th>" + cp.getContent("Max GC Time") + " " + MAX_GC_DESC + "</th><td><b>"
							+ DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000) + "</b></td></tr>")
					.append("</table>");
		} else {
			latencyHTMLContent.append("n/a");
		}
		return latencyHTMLContent.toString();
	}

	/**
	 * Latency uses the gcStats taken from heapStats, while gcResult contributes only its jstat
	 * metrics.
	 */
	public static String kpiContent(GCAnalysisResult gcResult, JVMHeapStats heapStats, ThroughputHTMLBuilder throughputHTMLBuilder, ContentProvider cp) {
		
		StringBuilder kpiContent = new StringBuilder();
		try {
			GCStats gcStats = heapStats.getGCStats();
			kpiContent.append(PREFIX_TEXT + "1" + SUFFIX_TEXT)
			          .append("<b> " +  cp.getContent("Throughput") + cp.getContent(THROUGHPUT_DESC) + " : " +  calculateThroughput(throughputHTMLBuilder) + "</b>")
			          .append("<br/><br/>")
			          .append(PREFIX_TEXT + "2" + SUFFIX_TEXT)
			          .append("<b> " + cp.getContent("Latency") + ": </b><br/>")
			          .append(computeLatency(gcStats,gcResult, cp))
			          .append("<br/>");
		} catch (Exception e) {
			// Any exception discards the partly built content, so the whole block becomes n/a.
			s_logger.error("Failed to build kpiContent: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
		return kpiContent.toString();
	}
}
