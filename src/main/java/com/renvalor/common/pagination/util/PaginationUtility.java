/*
 * Turns the stored values of one report into the HTML cells of a paged GC or thread dump table.
 * Most builders hand off to DatatableParamUtility. The ones written here put N/A in place of
 * missing values and link the file name and status icon to the report through reportURL. reportURL
 * picks the GC or thread dump share link by app and adds the API suffix for API reports. Builders
 * that can fail catch every exception, log it and fall back to N/A or UNABLE_TO_CERTIFY, so one
 * bad row never breaks the page; no state is kept between calls.
 */
package com.renvalor.common.pagination.util;

import com.google.common.html.HtmlEscapers;
import com.renvalor.common.dashboard.UploadHistoryHTMLBuilder;
import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.DatatableParamUtility;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the HTML cells of a paged GC or thread dump report table. The cells that need no link
 * come from DatatableParamUtility; the report links are built from the request that
 * DataTableRequest carries, for GC or thread dump reports.
 */
public class PaginationUtility {

	private static final Logger s_logger = LogManager.getLogger(PaginationUtility.class);

	/**
	 * This is the fallback status cell: a red minus icon whose link goes nowhere, used for any
	 * unlisted status and after any error.
	 */
	public static final String UNABLE_TO_CERTIFY = "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";

	/**
	 * The row's selection checkbox.
	 */
	public static String buildCheckbox(int reportId, ReportType reportType) {
		return DatatableParamUtility.buildCheckbox(reportId);
	}

	/**
	 * The upload date as yyyy-MM-dd HH:mm, or N/A.
	 */
	public static String computeDate(Date date) {
		return DatatableParamUtility.computeDate(date);
	}

	/**
	 * The origin of an API upload with its tooltip, or N/A.
	 */
	public static String buildOrigin(String origin) {
		return DatatableParamUtility.buildOrigin(origin);
	}

	/**
	 * The file name, cut to 30 characters (25 for API reports), linked to its report.
	 */
	public static String buildFileName(String fileName, String filePath, ReportType reportType,
			DataTableRequest dataTableRequest) {
		try {
			// A name that StringUtil.isValid rejects yields N/A before any URL is built.
			if (!StringUtil.isValid(fileName)) {
				return UploadHistoryHTMLBuilder.NA;
			}
			// The link follows the app of the table request, not anything stored with the report.
			String url = reportURL(filePath, reportType, dataTableRequest.getApp(), dataTableRequest);
			// API reports get a shorter cut. For example, a 40-character name shows its first 25
			// characters for API reports and its first 30 otherwise, while the tooltip keeps the
			// full name.
			int length = ReportType.API.equals(reportType) ? 25 : 30;

			Map<String, Object> inputMap = new HashMap<>();
			// The tooltip title is escaped so that quotes or angle brackets in an uploaded file
			// name cannot break out of the attribute.
			inputMap.put("title", escape(fileName));
			return TextBuilder.buildText(DatatableParamUtility.START_TOOLTIP, inputMap)
					+ "<a href=\"" + url + "\" class=\"report-name\" target=\"_blank\"><u>"
					+ escape(StringUtil.trim(fileName, length)) + "</u></a>" + DatatableParamUtility.END_TOOLTIP;
		} catch (Exception e) {
			// Any failure here, such as a null dataTableRequest, falls through to N/A below.
			s_logger.error("Failed to build the file name cell: " + ExceptionUtil.getDetails(e));
		}
		return UploadHistoryHTMLBuilder.NA;
	}

	/**
	 * The report's tags, then the link that edits them.
	 */
	public static String buildTagButton(int reportId, int counter, ReportType reportType, String tags) {
		StringBuilder builder = new StringBuilder();
		// Tags are stored as one comma-separated string, and each piece is trimmed and escaped, so
		// "a, b" becomes two tags, a and b.
		if (StringUtil.isValid(tags)) {
			for (String tag : tags.split(",")) {
				builder.append("<a class=\"tag\">").append(escape(tag.trim())).append("</a> ");
			}
		}
		// The edit link is added even when there are no tags. counter goes into the element id,
		// for example tag_report3, and the report id goes into the editTags call.
		builder.append("<a href=\"#\" id=\"tag_report").append(counter).append("\" onclick=\"editTags('")
				.append(reportId).append("')\">")
				.append("<i class=\"fa fa-tag upload-tbl-icon\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Edit Tags\"></i>")
				.append("</a>");
		return builder.toString();
	}

	/**
	 * The link that deletes the report.
	 */
	public static String buildDeleteBttn(int reportId, int counter, ReportType reportType) {
		return DatatableParamUtility.buildDeleteBttn(reportId, counter);
	}

	/**
	 * The throughput in percent, or N/A.
	 */
	public static String buildThroughput(Float throughput) {
		// The null check comes first, so only a real value is handed on for formatting, and a
		// report without throughput shows N/A.
		return throughput == null ? UploadHistoryHTMLBuilder.NA : DatatableParamUtility.buildThroughput(throughput);
	}

	/**
	 * The average pause time, formatted, or N/A.
	 */
	public static String buildAvgPauseTime(Float avgPauseTime) {
		return avgPauseTime == null ? UploadHistoryHTMLBuilder.NA : DatatableParamUtility.buildAvgPauseTime(avgPauseTime);
	}

	/**
	 * The maximum pause time, formatted, or N/A.
	 */
	public static String buildMaxPauseTime(Float maxPauseTime) {
		return maxPauseTime == null ? UploadHistoryHTMLBuilder.NA : DatatableParamUtility.buildMaxPauseTime(maxPauseTime);
	}

	/**
	 * The status icon linked to the report. GC_EASY counts the problems in gcProblems, other apps
	 * show the thread dump problem count.
	 */
	public static String buildStatus(ReportStatus reportStatus, String filePath, ReportType reportType,
			List<GCProblemType> gcProblems, int problems, App app, DataTableRequest dataTableRequest) {
		try {
			String title;
			String icon;
			// Each listed status picks a tooltip text and an icon class. Any other value returns
			// the unlinked fallback. A null reportStatus makes the switch throw, which the catch
			// below turns into the same fallback.
			switch (reportStatus) {
				case GOOD:
					title = "No problems detected";
					icon = "fa-check-circle";
					break;
				case DETECTED_PROBLEMS:
					// For example, GC_EASY with three entries in gcProblems gives "3 GC problems
					// detected", and a null list counts as 0. Other apps use problems, for example
					// "2 thread dump problems detected".
					title = App.GC_EASY.equals(app) ? (gcProblems != null ? gcProblems.size() : 0) + " GC problems detected"
							: problems + " thread dump problems detected";
					icon = "fa-exclamation-circle";
					break;
				case SHORT_DURATION:
					title = "Too short duration, unable to certify";
					icon = "fa-minus-circle";
					break;
				case FAILED_TO_PARSE:
					title = "Failed to parse";
					icon = "fa-times-circle";
					break;
				default:
					return UNABLE_TO_CERTIFY;
			}
			// The URL is built only after the switch, so the default case never builds one.
			String url = reportURL(filePath, reportType, app, dataTableRequest);
			return "<a href=\"" + url + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\""
					+ title + "\"><i class=\"fa " + icon + " upload-tbl-icon\"></i></a>";
		} catch (Exception e) {
			s_logger.error("Failed to build the status cell: " + ExceptionUtil.getDetails(e));
		}
		// This line is reached only after an exception has been caught and logged.
		return UNABLE_TO_CERTIFY;
	}

	/**
	 * Sort key of the status cell. Thread dump rows (no gcProblems) count their problems.
	 */
	public static String getDataOrderStatus(ReportStatus reportStatus, List<GCProblemType> gcProblems, int problems) {
		// A null gcProblems marks a thread dump row. When problems were detected, the key puts the
		// count first, so 4 problems give "4Threaddumpproblemsdetected". Every other case, GC rows
		// included, is keyed by DatatableParamUtility.
		if (gcProblems == null && ReportStatus.DETECTED_PROBLEMS.equals(reportStatus)) {
			return problems + "Threaddumpproblemsdetected";
		}
		return DatatableParamUtility.getDataOrderStatus(reportStatus, gcProblems);
	}

	/**
	 * The number of thread dumps in the report.
	 */
	public static int computeThreadDumps(int threadDumps) {
		return threadDumps;
	}

	/**
	 * The number of threads in the report.
	 */
	public static int computeThreadCount(int threadCount) {
		return threadCount;
	}

	/**
	 * The number of thread groups in the report.
	 */
	public static int computeThreadGroups(int threadGroups) {
		return threadGroups;
	}

	/**
	 * The shareable link of a GC report (GC_EASY) or a thread dump report; API reports get the
	 * API suffix.
	 */
	private static String reportURL(String filePath, ReportType reportType, App app, DataTableRequest dataTableRequest) {
		HttpServletRequest request = dataTableRequest.getRequest();
		// GC_EASY reports get the archived-directory share link. Every other app gets the thread
		// dump URL placed behind the request's URL prefix.
		String url = App.GC_EASY.equals(app)
				? MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(request, filePath)
				: ShareURLUtil.urlPrefix(request) + MyThreadURLGeneratorServlet.generateURL(filePath);
		if (ReportType.API.equals(reportType)) {
			// For API reports, the base link is handed to GCAPIServlet.shareURLSuffix, and its
			// result replaces the link.
			url = GCAPIServlet.shareURLSuffix(null, url);
		}
		return url;
	}

	private static String escape(String text) {
		// Guava's HTML escaper replaces &, <, >, " and ' with entities. It throws on null, so
		// every caller either checks the text first or catches the error.
		return HtmlEscapers.htmlEscaper().escape(text);
	}
}
