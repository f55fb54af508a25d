/*
 * Drives one GC log upload through the limit check, parsing, analysis and storage, and then
 * answers the browser. doProcessGCeasy calls the parser and analyser orchestrators and puts the
 * result in the session under the upload servlet's attribute name. It calls saveReport for new
 * reports, and routeToError handles every failure path. With a null response, both the success and
 * the error paths only write to the session, so callers can run the workflow without answering a
 * request.
 */
package com.renvalor.framework.servlet;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.ui.DiamondGCUploadServlet;
import com.renvalor.entity.User;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * The web workflow shared by the GC servlets: parse a GC log, analyse it, keep the result in the
 * session for the report page and record a new report in the user's list.
 */
public class CrossOverServlet extends HttpServlet {
	private final static Logger s_logger = LogManager.getLogger(CrossOverServlet.class);

	public static final String REPORT_PAGE = "diamondgc-report.jsp";
	public static final String LOG_PARSING_FAILED = "GC Log format not recognized. Failed to parse GC Log";
	public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
	public static final String NO_GC_LOG = "No GC log to analyse. Your session may have expired; please upload the GC log again.";

	/**
	 * Parses the lines (with the time filter and initial timestamp when given), analyses them and
	 * puts the result into the session attribute "diamondGCAnalysisResult". A new report is counted
	 * against the user's monthly limit first and stored in the user's report list (gc_report)
	 * after. Then the browser is sent to the report page; a script's request (parameter
	 * isXMLHttpRequest=true) gets the page's name as text instead. Failures put their message into
	 * the session and go to gc-error.jsp the same way. With a null response nothing is written,
	 * and the session result is all the caller gets.
	 */
	public void doProcessGCeasy(HttpServletRequest request, HttpServletResponse response, String filePath, String originalFileName,
			List<String> lines, boolean isNewReport, TimeFilterInput tf, OtherParameters oParams) throws IOException, ServletException {
		// Tags this thread's log lines with the file path; String.valueOf keeps a null path from
		// failing here.
		ThreadContext.put(TxnInitFilter.FILE_PATH, String.valueOf(filePath));
		GCAnalysisResult result = null;
		try {
			// Checked before the licence limit, so an empty or lost upload is not counted as a
			// report.
			if (lines == null || lines.isEmpty()) {
				routeToError(NO_GC_LOG, request, response);
				return;
			}
			// Runs before parsing so a refused request costs no parsing; a refusal that comes as
			// IllegalAccessException shows its own message to the user.
			UserLimitPE.accept(request, App.GC_EASY, ReportType.WEB, isNewReport);

			GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines, tf, oParams);
			// A log that parses to no GC events counts as unrecognised, the same as a null log.
			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
				routeToError(LOG_PARSING_FAILED, request, response);
				return;
			}
			result = new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, filePath, null, tf, request);
			if (result == null) {
				routeToError(LOG_ANALYSIS_FAILED, request, response);
				return;
			}
		} catch (IllegalAccessException e) {
			routeToError(e.getMessage(), request, response);
			return;
		} catch (IllegalStateException e) {
			s_logger.error("Failed to parse " + filePath + ": " + ExceptionUtil.getDetails(e));
			routeToError(e.getMessage(), request, response);
			return;
		} catch (Exception e) {
			s_logger.error("Failed to analyse " + filePath + ": " + ExceptionUtil.getDetails(e));
			routeToError(LOG_ANALYSIS_FAILED, request, response);
			return;
		}
		// Reached only on success, since every failure path returns, so result is not null here.
		result.setOriginalFileName(originalFileName);
		result.setArchivedfilePath(filePath);
		// Stored before saving and redirecting, so the report page finds the result even when
		// saving fails.
		request.getSession(true).setAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT, result);
		if (isNewReport) {
			// Only new reports are added to the user's list; isNewReport false skips the save.
			saveReport(request, result);
		}
		if (response == null) {
			return;
		}
		if (isScriptRequest(request)) {
			// A script gets the page name and navigates itself; a browser form gets a redirect
			// under the context path.
			response.getWriter().write(REPORT_PAGE);
		} else {
			response.sendRedirect(request.getContextPath() + "/" + REPORT_PAGE);
		}
	}

	/**
	 * Adds the report to the list of the signed-in user, with its verdict, KPIs (pause times in
	 * ms) and problems. Without a signed-in user nothing is stored. Failures are logged only.
	 */
	protected static void saveReport(HttpServletRequest request, GCAnalysisResult result) {
		try {
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			if (user == null) {
				return;
			}
			// The problems decide the verdict: none gives GOOD (code G), any gives
			// DETECTED_PROBLEMS (D).
			List<GCProblemType> problems = DiamondGCAnalysisOrchestrator.detectProblems(result, request);
			ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
			// process must run before calculateThroughputFloat, which is handed this filled
			// builder.
			throughputHTMLBuilder.process(result, request);
			ReportStatus status = problems.isEmpty() ? ReportStatus.GOOD : ReportStatus.DETECTED_PROBLEMS;
			new GCReportDAO().insert(user.getUserId(), result.getOrignalFileName(), result.getArchivedfilePath(), ReportType.WEB,
					status.getCode(), KPIHTMLBuilder.calculateThroughputFloat(throughputHTMLBuilder), KPIHTMLBuilder.computeAvgLatency(result),
					KPIHTMLBuilder.computeMaxLatency(result), GCLogType.getGCLogType(result.getGcLog()), problems, null, new Date(), true);
		} catch (Exception e) {
			// Any failure, from the database or the KPI code, is only logged, so the user still
			// reaches the report page.
			s_logger.error("Failed to save the GC report " + result.getArchivedfilePath() + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static boolean isScriptRequest(HttpServletRequest request) {
		// parseBoolean ignores case and gives false for a missing parameter.
		return Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"));
	}

	private static void routeToError(String msg, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		s_logger.error("GC report failed: " + msg);
		if (response == null) {
			// Without a response the message only lands in the session for the caller to read.
			UserErrorUtil.setErrorMsgInSession(msg, request);
			return;
		}
		UserErrorUtil.routeToTestFriendlyErrorPage(msg, request, response, App.GC_EASY);
	}
}
