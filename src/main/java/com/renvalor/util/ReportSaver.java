/*
 * Writes one row per report made through the API into the report tables, and only for the API
 * key's owner. saveAPIReport hands a GC result to GCReportDAO after deriving a status, throughput,
 * pause times, log type and problem list from it. saveFTAPIReport counts the dumps and their
 * threads and inserts an ft_report row through its own JDBC connection. Both return early for a
 * missing or unauthorised key and log any failure rather than throw it, so callers need no guard
 * around them.
 */
package com.renvalor.util;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.entity.GCThreshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records each report made through the API in the key owner's report list (gc_report, ft_report
 * with report_type API). The API usage itself is counted by APILicenseLimit. A report that
 * failed is stored with status FAILED_TO_PARSE; an analysed GC log with its verdict, KPIs and
 * problems as web reports are; a save-only upload with no verdict.
 */
public class ReportSaver {

	private final static Logger s_logger = LogManager.getLogger(ReportSaver.class);

	private static final String API = "API";

	/**
	 * saveFTAPIReport binds the eight placeholders in this column order, so adding a column means
	 * adding a placeholder and a setter with the matching index.
	 */
	private static final String INSERT_FT_REPORT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, total_thread_dumps, total_thread_count, origin) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Stores the GC report of an API call for the key's owner. Nothing is stored for a refused key.
	 * Never throws: the API answer must not depend on it.
	 */
	public static void saveAPIReport(GCAnalysisResult result, String filePath, String fileName, boolean isErrorReport,
			AuthData authData, String origin, GCThreshold threshold, HttpServletRequest request) {
		if (authData == null || !authData.isAuthorized()) {
			return;
		}
		try {
			// An error report keeps FAILED_TO_PARSE and null metrics. A successful call with a
			// null result is stored with a null status, null metrics and no log type.
			String status = isErrorReport ? ReportStatus.FAILED_TO_PARSE.getCode() : null;
			Float throughput = null;
			Float avgPauseTime = null;
			Float maxPauseTime = null;
			List<GCProblemType> problems = null;
			// as CrossOverServlet.saveReport stores a web report
			if (!isErrorReport && result != null) {
				problems = DiamondGCAnalysisOrchestrator.detectProblems(result, request);
				ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
				// The builder processes this result first and calculateThroughputFloat then takes
				// that same builder, so these two calls must stay in this order.
				throughputHTMLBuilder.process(result, request);
				// The verdict follows the detected problems only: an empty list gives GOOD, and
				// one or more problems give DETECTED_PROBLEMS.
				status = (problems.isEmpty() ? ReportStatus.GOOD : ReportStatus.DETECTED_PROBLEMS).getCode();
				throughput = KPIHTMLBuilder.calculateThroughputFloat(throughputHTMLBuilder);
				avgPauseTime = KPIHTMLBuilder.computeAvgLatency(result);
				maxPauseTime = KPIHTMLBuilder.computeMaxLatency(result);
			}
			// The log type is taken from the result's GC log and is null without a result; the
			// stored date is the time of saving.
			new GCReportDAO().insert(authData.getUserId(), fileName, filePath, ReportType.API, status, throughput, avgPauseTime,
					maxPauseTime, result != null ? GCLogType.getGCLogType(result.getGcLog()) : null, problems, origin, new Date(), true);
		} catch (Exception e) {
			// Any exception ends here and is only logged, including one from the analysis steps
			// above, so a partly computed report is never stored.
			s_logger.error("Failed to save the API GC report " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Stores the thread dump report of an API call for the key's owner: the number of dumps and
	 * of threads in them. Nothing is stored for a refused key. Never throws.
	 */
	public static void saveFTAPIReport(HttpServletRequest request, List<AnalysisResult> results, String filePath,
			String fileName, String origin, AuthData authData, boolean isErrorReport) {
		if (authData == null || !authData.isAuthorized()) {
			return;
		}
		// Try-with-resources closes the connection and the statement even when binding or
		// executing fails.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_FT_REPORT_SQL)) {
			// Example: three results holding 10 threads, a null dump and 5 threads store dumps 3
			// and threads 15. A null entry still counts as a dump but adds no threads.
			int dumps = results != null ? results.size() : 0;
			int threads = 0;
			for (int i = 0; i < dumps; i++) {
				AnalysisResult result = results.get(i);
				if (result != null && result.getThreadDump() != null && result.getThreadDump().getThreads() != null) {
					threads += result.getThreadDump().getThreads().size();
				}
			}
			statement.setInt(1, authData.getUserId());
			statement.setString(2, fileName);
			statement.setString(3, filePath);
			statement.setString(4, API);
			// Unlike saveAPIReport, a successful thread dump report gets no GOOD or
			// DETECTED_PROBLEMS verdict.
			setStatus(statement, 5, isErrorReport);
			statement.setInt(6, dumps);
			statement.setInt(7, threads);
			statement.setString(8, origin);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to save the API thread dump report " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static void setStatus(PreparedStatement statement, int index, boolean failed) throws Exception {
		if (failed) {
			statement.setString(index, ReportStatus.FAILED_TO_PARSE.getCode());
		} else {
			// setNull with the VARCHAR type stores SQL NULL, not an empty string, in the status
			// column.
			statement.setNull(index, Types.VARCHAR);
		}
	}
}
