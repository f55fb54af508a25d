/*
 * Routes a heap dump to one or both analysis engines and publishes the result. webInvoke picks the
 * route from two system properties through isMatProcess and isDualProcessConfigured. invokeMat or
 * invokeSuperPower then fills the matching ReportResponse and turns its ProblemPrinter into a
 * problems section via toHTML. Afterwards webInvoke stamps the time, writes the whole WebResponse
 * to disk and stores it in the session, and exactly one engine fills the API answer.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chooses the engine that analyses a heap dump: Eclipse MAT when -DmatHome is set, else the
 * superpower engine, or both with -DdualProcess=true. It then stores the report as JSON beside
 * the dump and keeps it in the session for the report pages.
 */
public class PowerBroker {
	private final static Logger s_logger = LogManager.getLogger(PowerBroker.class);

	/** The engine that built a report. */
	public enum Type {
		SUPER_POWER, MAT
	}

	/** System property: with MAT configured too, run both engines and build both reports. */
	public static final String DUAL_PROCESS = "dualProcess";

	public static final String HD_JSON_RESPONSE = "hdJsonResponse";

	public static boolean isDualProcessConfigured() {
		// Boolean.parseBoolean returns false for an unset property, so dual mode needs dualProcess
		// set to "true", in any letter case.
		return Boolean.parseBoolean(System.getProperty(DUAL_PROCESS));
	}

	/**
	 * True when MAT alone analyses dumps, so the API answer and its problems come from MAT.
	 */
	public static boolean isMatProcess() {
		// With matHome set but dualProcess true, this is false, so the superpower engine answers
		// the API while MAT runs beside it.
		return MatInvoker.isMatHomeConfigured() && !isDualProcessConfigured();
	}

	/**
	 * Analyses the dump into webResponse (and apiResponse, from the engine the API answers
	 * with), writes webResponse to the metadata's JSON path and puts it in the session as
	 * hdJsonResponse. In dual mode a MAT failure only leaves the MAT report empty.
	 *
	 * @throws Exception when the engine that answers the API fails
	 */
	public static void webInvoke(String filePath, HDMetaData metaData, ProblemPrinter matRCAReport, ProblemPrinter superPowerRCAReport,
			HttpServletRequest request, WebResponse webResponse, HeapHeroJSONResponse apiResponse) throws Exception {
		if (isMatProcess()) {
			invokeMat(filePath, metaData, matRCAReport, request, webResponse.matReportResponse, apiResponse);
		} else {
			invokeSuperPower(filePath, superPowerRCAReport, request, webResponse.heapReportResponse, apiResponse);
			// Dual mode without matHome falls back to the superpower engine alone.
			if (isDualProcessConfigured() && MatInvoker.isMatHomeConfigured()) {
				try {
					// Passes apiResponse as null so the MAT run builds no API summary over the one
					// the superpower engine just built.
					invokeMat(filePath, metaData, matRCAReport, request, webResponse.matReportResponse, null);
				} catch (Exception e) {
					s_logger.error("Failed to build the MAT report in dual mode: " + ExceptionUtil.getDetails(e));
				}
			}
		}
		// Reached only after the answering engine has succeeded; on an exception nothing is
		// written and the session attribute is not replaced.
		webResponse.timestamp = WebResponseBuilder.buildTimeStamp();
		WebResponseUtil.writeToDisk(webResponse, metaData);
		// Stored after the disk write, so the session holds the same object that was persisted.
		request.getSession().setAttribute(HD_JSON_RESPONSE, webResponse);
	}

	private static void invokeSuperPower(String filePath, ProblemPrinter rcaReport, HttpServletRequest request, ReportResponse report,
			HeapHeroJSONResponse apiResponse) throws Exception {
		SuperPowerInvoker.invoke(filePath, rcaReport, request, report, apiResponse);
		// processor is not set here because SuperPowerInvoker sets SUPER_POWER itself.
		report.problems = WebResponseBuilder.buildProblems(toHTML(rcaReport), request);
	}

	private static void invokeMat(String filePath, HDMetaData metaData, ProblemPrinter rcaReport, HttpServletRequest request,
			ReportResponse report, HeapHeroJSONResponse apiResponse) {
		MatInvoker.invoke(filePath, metaData, rcaReport, request, report, apiResponse);
		// Set only after MatInvoker.invoke returns, so a failed MAT run leaves processor
		// untouched.
		report.processor = Type.MAT;
		report.problems = WebResponseBuilder.buildProblems(toHTML(rcaReport), request);
	}

	/**
	 * The problems found, most severe first, one paragraph each with its header description.
	 */
	static String toHTML(ProblemPrinter rcaReport) {
		List<ProblemCountDescription> problems = new ArrayList<>();
		// Problems are listed before warnings; within each group the order follows the map's value
		// iteration, and the map keys are ignored.
		addAll(problems, rcaReport.getProblemCountMap());
		addAll(problems, rcaReport.getWarningCountMap());
		StringBuilder builder = new StringBuilder();
		for (ProblemCountDescription problem : problems) {
			// Only DANGER gets the danger style; every other severity is shown as a warning.
			builder.append("<p>")
					.append(problem.getSeverity() == Severity.DANGER ? ProblemPrinter.DANGER_START
							: ProblemPrinter.WARNING_START)
					.append(problem.getHeaderDescription()).append(ProblemPrinter.SPAN_END).append("</p>");
		}
		return builder.toString();
	}

	private static void addAll(List<ProblemCountDescription> problems, Map<?, List<ProblemCountDescription>> map) {
		for (List<ProblemCountDescription> list : map.values()) {
			problems.addAll(list);
		}
	}
}
