/*
 * Turns the duration groups of the GC statistics into an HTML table and into chart points. Both
 * outputs share totalCount for percentages and range for labels. range passes each bound from
 * seconds through TimeUnitType.normalize, so the table and the chart label a group the same way.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.TimeUnitType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GC duration histogram of the report: how many GCs took how long. Group bounds are held in
 * seconds and shown in the unit the user chose.
 */
public class GCDurationHTMLBuilder {

	/**
	 * A table with one row per group: its range in timeUnit, its number of GCs and their share of
	 * all GCs in the groups. "" for no groups.
	 */
	public static String buildGCDurationSummary(GCAnalysisResult result, List<GCDurationGroup> gcDurationGroups, TimeUnitType timeUnit) {
		if (gcDurationGroups == null || gcDurationGroups.isEmpty()) {
			return "";
		}
		// The heading reads "Pause Duration" only when the GC stats mark the groups as pause
		// times. A null result or null heap stats gives plain "Duration".
		boolean pause = result != null && result.getJVMHeapStats() != null && result.getJVMHeapStats().getGCStats().isPauseGCDurationSummary();
		// The percentage denominator is the sum of the group counts, not the overall GC count, so
		// the shares add up to about 100: counts 30 and 10 give 75% and 25%.
		int total = totalCount(gcDurationGroups);
		StringBuilder builder = new StringBuilder("<table border='1'><tr><th>").append(pause ? "Pause Duration" : "Duration")
				.append(" (").append(timeUnit).append(")</th><th>No. of GCs</th><th>Percentage</th></tr>");
		for (GCDurationGroup group : gcDurationGroups) {
			builder.append("<tr><td>").append(range(group, timeUnit)).append("</td><td>").append(group.getCount()).append("</td><td>")
					.append(DataFormatter.decimalFormat(100f * group.getCount() / total)).append("%</td></tr>");
		}
		return builder.append("</table>").toString();
	}

	/**
	 * Chart data points, one per group: {"label": "0 - 1", "y": 12}, the label being the range in
	 * timeUnit and y the number of GCs, or their percentage of all GCs when isPercentage is set.
	 */
	public static String toGCDurationSummaryJSON(List<GCDurationGroup> gcDurationGroups, TimeUnitType timeUnit, boolean isPercentage) {
		JSONArray points = new JSONArray();
		// A null list yields the empty array "[]" instead of null, so the caller always gets a
		// JSON array.
		if (gcDurationGroups == null) {
			return points.toString();
		}
		int total = totalCount(gcDurationGroups);
		for (GCDurationGroup group : gcDurationGroups) {
			JSONObject point = new JSONObject();
			point.put("label", range(group, timeUnit));
			// y holds an int count or a rounded float percentage depending on isPercentage, so the
			// JSON number type differs between the two modes.
			point.put("y", isPercentage ? DataFormatter.decimalFormat(100f * group.getCount() / total) : group.getCount());
			points.put(point);
		}
		return points.toString();
	}

	private static int totalCount(List<GCDurationGroup> gcDurationGroups) {
		int total = 0;
		for (GCDurationGroup group : gcDurationGroups) {
			total += group.getCount();
		}
		return total;
	}

	private static String range(GCDurationGroup group, TimeUnitType timeUnit) {
		return inUnit(group.getStart(), timeUnit) + " - " + inUnit(group.getEnd(), timeUnit);
	}

	private static String inUnit(float seconds, TimeUnitType timeUnit) {
		double value = TimeUnitType.normalize(seconds, TimeUnitType.SECOND, timeUnit == null ? TimeUnitType.SECOND : timeUnit);
		// Whole values print without a fraction, so a bound of 2.0 shows as "2" while 0.5 stays
		// "0.5". A null unit is treated as seconds.
		return (value == Math.rint(value)) ? String.valueOf((long) value) : String.valueOf(value);
	}
}
