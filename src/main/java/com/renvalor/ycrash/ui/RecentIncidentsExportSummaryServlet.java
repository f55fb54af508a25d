package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports the recent incidents as a CSV file (app, host, capture time, report URL), grouped by
 * app. Parameters, all optional: startTimestamp and endTimestamp (yyyy-MM-dd[THH:mm:ss]) and
 * searchKeywords, as in the search API.
 */
public class RecentIncidentsExportSummaryServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RecentIncidentsExportSummaryServlet.class);

	public static final String START_TIMESTAMP = "startTimestamp";
	public static final String END_TIMESTAMP = "endTimestamp";
	public static final String SEARCH_KEYWORDS = "searchKeywords";
	public static final String FILE_NAME = "yc-recent-incidents-summary.csv";
	public static final String HEADER = "App,Host,Timestamp,Report URL";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String start = completeTimestamp(request.getParameter(START_TIMESTAMP), "T00:00:00");
		String end = completeTimestamp(request.getParameter(END_TIMESTAMP), "T23:59:59");
		try {
			if (StringUtil.isValid(start)) {
				LocalDateTime.parse(start);
			}
			if (StringUtil.isValid(end)) {
				LocalDateTime.parse(end);
			}
		} catch (DateTimeParseException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported date format! Please enter yyyy-MM-ddTHH:mm:ss");
			return;
		}
		try {
			List<Incident> incidents = DashboardRecentBuilder.process(StoreMan.getInstance(request), CloudUtil.getOrg(request),
					request.getParameter(SEARCH_KEYWORDS), start, end, 0, 0, new AtomicInteger(0)).getIncidents();
			String urlPrefix = ShareURLUtil.urlPrefix(request);
			response.setContentType("text/csv");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + FILE_NAME + "\"");
			PrintWriter out = response.getWriter();
			out.println(HEADER);
			for (Map.Entry<String, List<Incident>> app : buildCrashReportURLs(incidents).entrySet()) {
				for (Incident incident : app.getValue()) {
					out.println(csv(app.getKey()) + "," + csv(incident.hostName()) + "," + csv(incident.getwww().timestamp())
							+ "," + csv(urlPrefix + "/" + incident.getIncidentURL()));
				}
			}
			out.flush();
		} catch (Exception e) {
			s_logger.error("Failed to export the recent incidents: " + ExceptionUtil.getDetails(e));
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to export the recent incidents");
		}
	}

	/**
	 * @return the incidents grouped by app name (sorted), each group in the given order.
	 */
	public static Map<String, List<Incident>> buildCrashReportURLs(List<Incident> incidents) {
		Map<String, List<Incident>> byApp = new TreeMap<>();
		if (incidents == null) {
			return byApp;
		}
		for (Incident incident : incidents) {
			byApp.computeIfAbsent(incident.appName(), app -> new ArrayList<>()).add(incident);
		}
		return byApp;
	}

	private static String completeTimestamp(String timestamp, String time) {
		if (!StringUtil.isValid(timestamp)) {
			return null;
		}
		timestamp = timestamp.trim();
		return timestamp.contains("T") ? timestamp : timestamp + time;
	}

	private static String csv(String value) {
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
}
