/*
 * Renders the process table of a top analysis as HTML rows, plus the RCA alert boxes shown inside
 * cells. buildTOPTableRows copies the analysis table rows, optionally sorts them, cuts one page
 * and escapes the text cells. For each row with RCA item numbers it calls buildAlerts, which looks
 * those numbers up in the result's ProblemPrinter. Missing data or any failure yields the single
 * No Data Found row.
 */
package com.renvalor.ycrash.report;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTML rows of the process (top) table and the RCA alerts shown in table cells.
 */
public class ProcessHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(ProcessHTMLBuilder.class);

	/**
	 * The colspan of 8 matches the eight cells that each process row has.
	 */
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"8\">No Data Found</td></tr>";
	public static final String ALERT_DANGER_START = "<div class=\"alert alert-danger\" title=\"";
	public static final String ALERT_WARNING_START = "<div class=\"alert alert-warning\" title=\"";
	public static final String DIV_END = "</div>";

	/**
	 * One row per process of the page: pid, user, command, CPU %, memory, CPU time, state, with
	 * its alerts. Rows are sorted by order; page counts from 1. The pids of the page are appended
	 * to pids, comma separated.
	 */
	public static String buildTOPTableRows(YCrashResult ycResult, TopTableSorter.Order order, int page, int limit, StringBuilder pids) {
		try {
			TopAnalysisResult topResult = (ycResult == null) ? null : ycResult.getTopResult();
			if (topResult == null || topResult.getTable() == null || topResult.getTable().isEmpty()) {
				return NO_DATA_FOUND_ROW;
			}
			// The rows are copied into a new list, so sorting leaves the table's own order
			// untouched.
			List<TaskTableRow> rows = new ArrayList<>(topResult.getTable().values());
			if (order != null) {
				TopTableSorter.sort(order, rows);
			}
			// Page 2 with limit 20 over 30 rows gives rows 20 to 29, and page 0 or below acts as
			// page 1. Page 3 gives from 40 past to 30 and so the No Data row, as does a limit of
			// 0.
			int from = Math.max(0, (page - 1) * limit);
			int to = Math.min(rows.size(), from + limit);
			if (from >= to) {
				return NO_DATA_FOUND_ROW;
			}
			// On Windows and Mac without total memory stats, the memory value is printed as bytes;
			// otherwise it is printed as a percentage.
			boolean memoryInBytes = (topResult.getTopDataType() == OSType.WINDOWS || topResult.getTopDataType() == OSType.MAC)
					&& topResult.getTotalMemoryStats() == null;
			StringBuilder html = new StringBuilder();
			for (TaskTableRow row : rows.subList(from, to)) {
				// pids is optional. A builder that already holds text gets a leading comma, so it
				// can gather the pids of several calls.
				if (pids != null) {
					if (pids.length() > 0) {
						pids.append(",");
					}
					pids.append(row.getProcessId());
				}
				html.append("<tr>")
					.append("<td>").append(row.getProcessId()).append("</td>")
					.append("<td>").append(StringUtils.defaultString(SecurityUtil.forHtmlContent(row.getUser()))).append("</td>")
					.append("<td class=\"command\">").append(StringUtils.defaultString(SecurityUtil.forHtmlContent(row.getCommand()))).append("</td>")
					.append("<td>").append(row.getCpu()).append("%</td>")
					.append("<td>").append(memoryInBytes ? BytesFormatter.toStringInputInBytes((long) row.getMemory()) : row.getMemory() + "%").append("</td>")
					.append("<td>").append(StringUtils.defaultString(SecurityUtil.forHtmlContent(row.getDuration()))).append("</td>")
					.append("<td>").append(row.getProcessStatus() == null ? "" : row.getProcessStatus().text()).append("</td>")
					.append("<td>");
				// Alerts also need the result's report, since rows carry only item numbers into
				// it.
				if (row.getRcaReportItems() != null && ycResult.getRcaReport() != null) {
					buildAlerts(html, ycResult.getRcaReport(), row.getRcaReportItems(), "Process");
				}
				html.append("</td>").append("</tr>");
			}
			return html.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build top table rows: " + ExceptionUtil.getDetails(e));
			return NO_DATA_FOUND_ROW;
		}
	}

	/**
	 * Appends one alert per RCA item number: its inline text, styled by severity and titled with
	 * area (e.g. "Disk"). Unknown numbers are skipped.
	 */
	public static void buildAlerts(StringBuilder html, ProblemPrinter rcaReport, List<Integer> itemNumbers, String area) {
		if (html == null || rcaReport == null || itemNumbers == null) {
			return;
		}
		for (Integer itemNumber : itemNumbers) {
			// Null numbers and numbers the report does not know are skipped rather than rendered.
			ProblemCountDescription item = (itemNumber == null) ? null : rcaReport.getProblemCountDescription(itemNumber);
			if (item == null) {
				continue;
			}
			// DANGER gets the danger style and every other severity the warning style; the area
			// goes into the title attribute.
			html.append(item.getSeverity() == Severity.DANGER ? ALERT_DANGER_START : ALERT_WARNING_START)
				.append(SecurityUtil.forHtmlContent(area)).append("\">")
				.append(item.getDescription())
				.append(DIV_END);
		}
	}
}
