/*
 * Answers paging, sorting and search requests for the process table of a top analysis with JSON
 * holding the table rows HTML, the pids and the pagination HTML. doProcess reruns
 * ReportBuilder.doTopAnalysis for the RCA workflow and filters its table with search. It puts the
 * filtered table into a fresh TopAnalysisResult with the same OS type and passes that to
 * ProcessHTMLBuilder with the requested order, page and limit. Pagination is counted from the
 * filtered rows, so page links follow the search.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.report.ProcessHTMLBuilder;
import com.renvalor.ycrash.report.TopTableSorter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * @see TopTableSorter
 */

public class TopTableSorterAndSearchServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(TopTableSorterAndSearchServlet.class);

	public static final String TOP_TABLE = "topTable";
	public static final String APP_JSON = "application/json";
	public static final String SEARCH_STRING = "searchText";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {

			String orderType = request.getParameter("orderType");

			// page and limit must be numeric; a missing or bad value throws NumberFormatException,
			// which is only logged, so the response stays empty.
			int pageNo = Integer.parseInt(request.getParameter("page"));

			int limit = Integer.parseInt(request.getParameter("limit"));

			String searchString = request.getParameter(SEARCH_STRING);

			// Without orderType nothing is written, since it picks the TopTableSorter.Order;
			// valueOf later also throws for any name outside that enum.
			if (!StringUtil.isValid(orderType)) {
				return;
			}

			YCrashResult ycResult = ReportBuilder.doTopAnalysis(request, Workflow.RCA);

			OSType osType = ycResult.getTopResult().getTopDataType();
			
			Map<Long, TaskTableRow> searchResults = search(ycResult.getTopResult().getTable(), searchString);
			
			TopAnalysisResult topResult = new TopAnalysisResult();
			topResult.setTable(searchResults);
			topResult.setTopDataType(osType);
			
			ycResult.setTopResult(topResult);
			StringBuilder pids = new StringBuilder();
			int rowsCount = (ycResult != null) ? ((ycResult.getTopResult().getTable() != null) ? ycResult.getTopResult().getTable().values().size() : 0) : 0;
			String pagination= M3LandingPageHTMLBuilder.buildPagination(rowsCount, limit, pageNo).toString();
			String sortedTopTable = ProcessHTMLBuilder.buildTOPTableRows(ycResult, TopTableSorter.Order.valueOf(orderType), pageNo, limit, pids);

			JSONObject result = new JSONObject();
			result.put(TOP_TABLE, sortedTopTable);
			result.put("pids", pids);
			result.put("pagination", pagination);
			response.setContentType(APP_JSON);
			response.getWriter().write(result.toString());

		} catch (Exception e) {
			s_logger.error("Failed to sort table: " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Returns the same map unchanged for an invalid search string, otherwise a new map of the
	 * matching rows keyed by process id; on error it returns null.
	 */
	public static Map<Long, TaskTableRow> search(Map<Long, TaskTableRow> topData, String searchString) {

		Map<Long, TaskTableRow> result;
		try {

			if(!StringUtil.isValid(searchString)) {
				return topData;
			}
			
			result = new HashMap<>(topData.size());

			for (TaskTableRow row : topData.values()) {
				if (result.containsValue(row)) {
					continue;
				}
				if (contains(row, searchString)) {
					result.put(row.getProcessId(), row);
				}

			}
			
		}catch(Exception e) {
			s_logger.error("Failed to search " + searchString + " : " + ExceptionUtil.getDetails(e));
			result = null;
		}
		return result;
	}

	/**
	 * Matches when the lowercased search text is a substring of the command, duration, user or
	 * status text, or of the string form of CPU, memory or process id. Only the command is
	 * lowercased before comparing, so a search for Java matches a command JAVA but not a user
	 * Java. Exceptions give false.
	 */
	public static Boolean contains(TaskTableRow row, String searchString) {

		try {

			searchString = searchString.toLowerCase();
			
			if (row.getCommand().toLowerCase().contains(searchString)) {
				return Boolean.TRUE;
			}
			if ((row.getDuration() != null) && row.getDuration().contains(searchString)) {
				return Boolean.TRUE;
			}
			if ((row.getUser() != null) && row.getUser().contains(searchString)) {
				return Boolean.TRUE;
			}
			if ((row.getProcessStatus() != null) && row.getProcessStatus().text().contains(searchString)) {
				return Boolean.TRUE;
			}
			if ((String.valueOf(row.getCpu())).contains(searchString)) {
				return Boolean.TRUE;
			}
			if ((String.valueOf(row.getMemory())).contains(searchString)) {
				return Boolean.TRUE;
			}
			if ((String.valueOf(row.getProcessId())).contains(searchString)) {
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			s_logger.error("Failed to find the top data for search string " + searchString + " : " + ExceptionUtil.getDetails(e));
		}

		return false;
	}

}
