/*
 * Turns a textual thread dump into an HTML fragment for the heap report. It posts the dump to a
 * remote thread-analysis API, parses the JSON reply with Gson, and lists each detected problem
 * with a warning icon and a link to the full analysis page. Each problem is also handed to
 * RCAReportItemFactoryHH and recorded on the supplied ProblemPrinter. computeAPIEndPoint chooses
 * the endpoint and, in some cases, caches it in a static field until resetFtAPIEndpoint clears it.
 * Any failure during the call or the parsing falls back to a plain link to the local stacktrace
 * page.
 */
package com.renvalor.heaphero.reporter;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.URLBuilder;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDContentBuilder {
	protected static final Logger s_logger = LogManager.getLogger(TDContentBuilder.class);
	public static final String NO_STACKTRACE = "Thread stacktraces aren't reported!";
	public static final String LOCAL_THREAD_REPORT_PAGE = "heap-report-thread.jsp";
	/**
	 * The href holds LOCAL_THREAD_REPORT_PAGE so callers can swap the link target with
	 * String.replace; FT_REPORT_HYPERLINK is built the same way.
	 */
	public static final String STACKTRACE_HYPERLINK = "<i class=\"fas fa-code-branch orange fa-3x\"></i></i>&nbsp;To view all threads stacktrace <a href=\"heap-report-thread.jsp\"target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
	public static final String FT_REPORT_HYPERLINK = "To view complete thread analysis report  <a href=\"heap-report-thread.jsp\"target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
	public static final String NO_CONTENT = "";
	public static final String WARNING_ICON = "<i class='fa fa-exclamation-triangle fa-2x' style='color:#FB4D2A;'></i> ";
	/**
	 * Cached endpoint. It is set only when the value comes from the system property or the public
	 * server; the co-existing cases are recomputed on every call.
	 */
	protected static String s_ftApiEndPoint;
	public static final String FT_SERVER_SYS_PROPERTY = "fastThreadServer";
	public static final String FT_SERVER_PUBLIC = "https://api.fastthread.io";
	public static final String FT_URL_SUFFIX = "/fastthread-api?apiKey=hh-cxn&hh=t";
	public static final String FT_URL_SUFFIX_CLOUD = "/fastthread-api?hh=t&apiKey=";
	public static final String FT_CONFIG_MSG = "In this page raw thread dump is printed. To see detailed thread dump analysis report (with proper graphs & visuals) refer to 'Thread dump analysis in HeapHero' section in <a href='https://docs.example/admin-manual/' target='_blank'><u>this document</u></a>.";

	
	/**
	 * Returns NO_CONTENT for a null or invalid dump, so no remote call is made in that case.
	 */
	public static String threadReportContent(String threadDump, ProblemPrinter rcaReport, HttpServletRequest request) {
		if(threadDump == null || !StringUtil.isValid(threadDump)) {
			return NO_CONTENT;
		}
		try {			
			String ftAPIJSON = invokeFTAPI(threadDump, request);
			FastThreadJSONResponse ftResponse = new Gson().fromJson(ftAPIJSON, FastThreadJSONResponse.class);
			StringBuilder content = new StringBuilder();
			List<Problem> problems = extractAllProblems(ftResponse);
			// In the report mode the request's report parameters are carried into every link,
			// prefixed with '&'.
			String ycParams = AppOffering.isYCrashReport(request)? "&" + ReportURL.getReportParameters(request): "";
			// Example: with graph URL G and no report parameters, the link target becomes G&s=t;
			// with parameters P it becomes G&P&s=t.
			String hyperlink = FT_REPORT_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE, ftResponse.getGraphURL()+ycParams+"&s=t");
			// A null list comes only from a failure inside extractAllProblems, and in that case
			// the output is just the icon and the link.
			if(problems != null) {
				content.append("Detected below problems in the threads:").append("<br/>");
				for(Problem problem: problems) {
					content.append("<p style='font-size: 15px; font-weight: 500;'>").append(WARNING_ICON).append(problem.getDescription()+"</p>");
					// Each problem also becomes a count entry in the RCA report, linked with the
					// graph URL and report parameters but without the &s=t suffix.
					ProblemCountDescription pc = RCAReportItemFactoryHH.buildFTProblems(problem, rcaReport, ftResponse.getGraphURL()+ycParams);
					rcaReport.addProblemCount(pc);
				}
				content.append("<br/>").append(hyperlink);
			}else {
				content.append("<i class=\"fas fa-code-branch orange fa-3x\"></i>").append("&nbsp;").append(hyperlink);
			}				
			return content.toString();
		}catch(Exception e) {
			s_logger.error("Failed to compute threadReportErrors(): " + ExceptionUtil.getDetails(e));
			// Fallback for any failure, including a flagged network error or an unparsable reply:
			// a link to the local stacktrace page, with ?y=t appended in the report mode.
			return AppOffering.isYCrashReport(request)? STACKTRACE_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE, LOCAL_THREAD_REPORT_PAGE+"?y=t") : STACKTRACE_HYPERLINK;
		}
	}

	/**
	 * problems spotted through fastThread API
	 */
	private static List<Problem> extractAllProblems(FastThreadJSONResponse tdResponse){
		try {
			// Collects the top-level problems first, then those of each individual dump report, in
			// that order.
			List<Problem> problems = new ArrayList<Problem>();
			if(tdResponse.getProblem() != null) {
				problems.addAll(tdResponse.getProblem());				
			}
			for(ThreadDumpReport tdReport: tdResponse.getThreadDumpReport()) {
				problems.addAll(tdReport.getProblem());
			}
			return problems;
		}catch(Exception e) {
			// Any exception, such as a null report list, is logged and turned into null, which the
			// caller treats as "no problem list".
			s_logger.error("Failed to extractAllProblems: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Whether the heap contains any thread stacks
	 */
	public static boolean isThreadDumpAvailable(HeapStats hs) {
		try {
			// Any exception while reaching the table, such as a null heap, is treated as no thread
			// dump being available.
			return hs.heap.threadStacksTable.size() > 0 ? true: false;
		}catch(Exception e) {
			s_logger.error("Failed to compute isStacktracesAvailable(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * fastThread API to report all problems spotted in threads
	 */
	public static String invokeFTAPI(String threadDump, HttpServletRequest request) throws Exception {
		// Fails fast when the context already flags a network error; threadReportContent catches
		// the exception and shows its fallback link.
		if(TContext.isNetworkError()) {
			throw new IllegalStateException("Failed to connect with remote host");
		}
		return HTTPConnector.postRequest(computeAPIEndPoint(request), threadDump, "text");
	}	
	
	/**
	 * Picks the endpoint in this order. First comes the FT_SERVER_SYS_PROPERTY system property.
	 * Next is the co-hosted URL with the request's API key, used for a free dashboard or receiver
	 * instance. Then comes the local share URL, used for enterprise, trial or hosted offerings
	 * subscribed to the thread product when the request is non-null. Otherwise the public server
	 * is used. Returns null only for those enterprise-type offerings when the subscription or the
	 * request is missing.
	 */
	public static String computeAPIEndPoint(HttpServletRequest request){
		// A cached value wins over everything, including a later change of the system property,
		// until resetFtAPIEndpoint runs.
		if(s_ftApiEndPoint != null) {
			return s_ftApiEndPoint;
		}
		s_logger.info("Starting to computeAPIEndPoint!");
		String ftServer = System.getProperty(FT_SERVER_SYS_PROPERTY);
		s_logger.info(FT_SERVER_SYS_PROPERTY + " configured as: "+ ftServer);
		if(StringUtil.isValid(ftServer)) {
			s_ftApiEndPoint = ftServer + FT_URL_SUFFIX;
			s_logger.info(FT_SERVER_SYS_PROPERTY + " is configured. EndPoint: "+ s_ftApiEndPoint);
			return s_ftApiEndPoint;
		}
		if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())) {
			s_logger.info("fastThread and HeapHero is co-existing");
			String url = URLBuilder.urlPrefix(request) + FT_URL_SUFFIX_CLOUD + YCReceiverServlet.getAPIKey(request); 
			return url;
		}else if(AppOffering.isEnterprise() || AppOffering.isTrial() || AppOffering.isEnterpriseHosted()){
			if(EEHomePageBuilder.isSubscribed(Product.FT_WEB) && request != null) {
				s_logger.info("fastThread and HeapHero is co-existing");
				return ShareURLUtil.urlPrefix(request)+FT_URL_SUFFIX; 
			}
		} else {
			s_ftApiEndPoint = FT_SERVER_PUBLIC.trim() + FT_URL_SUFFIX;
			s_logger.info("ftAPI EndPoint is: "+ s_ftApiEndPoint);
			return s_ftApiEndPoint;
		}
		s_logger.info("fastThreadServer is not configured.");
		return null;
	}
	
	/**
	 * Clears the cache so the next computeAPIEndPoint call evaluates the configuration again.
	 */
	protected static void resetFtAPIEndpoint() {
		s_ftApiEndPoint = null;
	}
}
