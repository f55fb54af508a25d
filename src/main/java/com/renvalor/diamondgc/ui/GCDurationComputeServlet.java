/*
 * Recomputes GC duration groups for the interval and time unit chosen in the UI. It returns JSON
 * holding the table HTML and the graph content. doProcess validates both parameters and then has
 * doGCLogAnalysis rerun the analysis through MyGCReportServlet. That rerun stores a fresh result
 * in the session, and doGCLogAnalysis then puts the previous result back, so the report page and
 * the data export keep the one already shown. The duration summary is written into the fresh
 * result's stats and read back from there.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.analyzer.GCDurationAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/** This servlet is used to compute the GC duration with different time units */
public class GCDurationComputeServlet extends HttpServlet {
	/**
	 * Request parameter for the group interval; TIME_UNIT below names its unit.
	 */
	public static final String INTERVAL 	= "i";
	public static final String TIME_UNIT 	= "tu";
	private final static Logger s_logger 	= LogManager.getLogger(GCDurationComputeServlet.class);
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	/** Post method - performs actual processing */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/** Does the actual processing and sends the result contents as JSON */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		try {
			
			// isInputValid has already written the error text, so this method only returns.
			if (isInputValid(request, response) == false) {
				return;
			}

			// Parsing cannot fail here because isInputValid already checked both values.
			float groupInterval 		= Float.valueOf( request.getParameter(INTERVAL) );
			TimeUnitType inputTimeUnit 	= TimeUnitType.parse( request.getParameter(TIME_UNIT) );
			GCAnalysisResult result 	= doGCLogAnalysis(request, response);
			
			// Fills the duration groups inside the fresh result's stats; the next line reads them
			// back, so this call must run first. The interval is normalized with the chosen unit
			// before grouping.
			GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), result.getGcLog(), TimeUnitType.normalizeSeconds(groupInterval, inputTimeUnit) );
			List<GCDurationGroup> gcDurationGroups 	= result.getJVMHeapStats().getGCStats().getGcDurationGroups();
			String tableContent 					= GCDurationHTMLBuilder.buildGCDurationSummary(result, gcDurationGroups, inputTimeUnit);
			String graphContent 					= GCDurationHTMLBuilder.toGCDurationSummaryJSON(gcDurationGroups, inputTimeUnit, false);
			
			JSONObject results 						= new JSONObject();
			results.put("tableContents", tableContent);
			results.put("graphContents", graphContent);

			response.setContentType("application/json");
			response.getWriter().write( results.toString() );
		} catch(Exception e) {	
			s_logger.error("Failed to process GCDurationComputeServlet: " + ExceptionUtil.getDetails(e));
			// Any failure, including a failed analysis rerun, ends with this text instead of JSON.
			response.getWriter().write(FAILED_TO_HANDLE);
		}
		
	}
	
	/**
	 * The support address is read once, when the class loads.
	 */
	public static final String FAILED_TO_HANDLE = "Sorry, failed to handle request. If this is not valid error, please email " + EmailConfig.supportEmail() + "";
	
	public static final String INTERVAL_MISSING = "Time interval is missing!";
	public static final String INTERVAL_INVALID = " is invalid time interval!";
	public static final String UNIT_MISSING		= "Time unit is missing!";
	public static final String UNIT_INVALID		= "Time unit is invalid!";
	public static final String INVALID_INPUT	= "Invalid Input!";
	
	
	/** Validates the UI input */
	public static boolean isInputValid(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			
			String interval = request.getParameter(INTERVAL);
			
			if (StringUtil.isValid(interval) == false) {
				response.getWriter().write(INTERVAL_MISSING);
				return Boolean.FALSE;
			}
			
			try {
				// Float.valueOf also accepts values such as "1e2", "10f", "NaN" and "Infinity", so
				// these pass this check.
				Float.valueOf(interval);
			} catch(Exception e) {
				// The rejected value is echoed back. Plain text plus nosniff means browsers keep
				// it as text and do not guess another content type.
				response.setContentType("text/plain");
				response.setHeader("X-Content-Type-Options", "nosniff");
				response.getWriter().write(interval + INTERVAL_INVALID );
				return Boolean.FALSE;
			}
			
			String timeUnit = request.getParameter(TIME_UNIT);
			
			if (StringUtil.isValid(timeUnit) == false) {
				response.getWriter().write(UNIT_MISSING);
				return Boolean.FALSE;
			}
			
			TimeUnitType inputTimeUnit 	= TimeUnitType.parse(timeUnit);
			
			// A unit that parse cannot recognise comes back as null and is rejected here.
			if (inputTimeUnit == null ) {
				response.getWriter().write(UNIT_INVALID);
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
			
		} catch(Exception e) {
			// Any unexpected error during validation gives the generic invalid-input text.
			response.getWriter().write(INVALID_INPUT);
			return Boolean.FALSE;
		}
	}
	
	
	/** Perform the analysis */
	public static GCAnalysisResult doGCLogAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The report already in the session is kept for its page and the data export.
		Object shownResult 					= request.getSession(Boolean.TRUE).getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		// MyGCReportServlet runs with a null response and is expected to put a new result in the
		// session. Its exceptions are swallowed because the session check below decides success.
		try {
			MyGCReportServlet servlet 			= new MyGCReportServlet();
			servlet.doProcess(request, null );
		} catch(Exception e) {
			// ignore the exception; the result is checked in the session below
		}
		
		HttpSession session 				= request.getSession(Boolean.TRUE);
		GCAnalysisResult result 			= (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		
		// The check compares object references: finding the same object as before means no new
		// result was stored. The exception then makes doProcess write FAILED_TO_HANDLE.
		if (result == null || result == shownResult) {
			throw new IllegalStateException("Failed to compute GC Duration");
		}

		// Puts back the result that was shown before the rerun, or removes the attribute if there
		// was none. The returned fresh result is then held only by the caller.
		if (shownResult != null) {
			session.setAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT, shownResult);
		} else {
			session.removeAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		}
		return result;
	}
}
