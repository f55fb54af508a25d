/*
 * Renders GC cause rows as an HTML table and can order them by count. buildGCCauseTable keeps the
 * rows in the order given, so ordering by frequency means passing them through sortNoTime first.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCCauseDisplayData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The GC causes section of the report.
 */
public class GCCauseHTMLBuilder {

	/**
	 * @return a new list of the rows, most frequent cause first.
	 */
	public static List<GCCauseDisplayData> sortNoTime(List<GCCauseDisplayData> gcCauseStats) {
		List<GCCauseDisplayData> sorted = new ArrayList<GCCauseDisplayData>(gcCauseStats);
		// A null count sorts as 0. List.sort is stable, so causes with equal counts keep their
		// input order, and sorting the copy leaves the caller's list as it was.
		sorted.sort(Comparator.comparing((GCCauseDisplayData data) -> data.getCount() == null ? 0L : data.getCount()).reversed());
		return sorted;
	}

	/**
	 * A table of the causes: count, and when the log gives them, average, maximum and total time
	 * and the share of GC time. "" for no causes.
	 */
	public static String buildGCCauseTable(List<GCCauseDisplayData> gcCauseStats) {
		if (gcCauseStats == null || gcCauseStats.isEmpty()) {
			return "";
		}
		// Once any row has a total time, the time columns appear for every row. Rows without times
		// then get empty cells from text(), so the table stays aligned.
		boolean timed = false;
		for (GCCauseDisplayData data : gcCauseStats) {
			timed |= data.getTotalTime() != null;
		}
		StringBuilder builder = new StringBuilder("<table border='1'><tr><th>Cause</th><th>Count</th>");
		if (timed) {
			builder.append("<th>Avg Time</th><th>Max Time</th><th>Total Time</th><th>Time %</th>");
		}
		builder.append("</tr>");
		for (GCCauseDisplayData data : gcCauseStats) {
			// Only the cause name is HTML-escaped; the count and percentage are appended through
			// their string forms.
			builder.append("<tr><td>").append(StringEscapeUtils.escapeHtml4(data.getGcCauseType())).append("</td><td>")
					.append(data.getCount()).append("</td>");
			if (timed) {
				builder.append("<td>").append(text(data.getAvgTime())).append("</td><td>").append(text(data.getMaxTime()))
						.append("</td><td>").append(text(data.getTotalTime())).append("</td><td>").append(data.getPercentage())
						.append(" %</td>");
			}
			builder.append("</tr>");
		}
		return builder.append("</table>").toString();
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
