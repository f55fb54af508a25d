/*
 * Handles one GC-log analysis API call from start to finish. It builds a share URL and reads the
 * optional time-filter and initial-timestamp parameters. It then parses the given log lines into a
 * GCLog, analyzes them, optionally renders graph images, and returns an APIResponseBuilder
 * response in the requested accept type. Each failing stage returns an error response instead of
 * throwing, and sets a flag that the finally block passes to ReportSaver together with whatever
 * result exists. The finally block also sends the notification e-mail on every exit, including the
 * save-only early return.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APINotifier;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.servlet.TxnInitFilter;
import com.renvalor.util.App;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class GCAPIServlet extends BaseAPIServlet {
	
	protected final static Logger s_logger = LogManager.getLogger(GCAPIServlet.class);
	
	/**
	 * Used both when parsing yields no events and when the parser throws anything other than
	 * IllegalStateException.
	 */
	public static final String LOG_PARSING_FAILED = "GC Log format not recognized. Failed to parse GC Log";
	public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
	
	public static final String GC_XML_ROOT_ELEMENT = "gceasyResponse";
	/**
	 * Placeholder inside NOTIFICATION_BODY where the report link belongs.
	 */
	public static final String URL_TOKEN = "$URL$";
	
	public static final String NOTIFICATION_SUBJECT = "GCeasy API report";
	public static final String NOTIFICATION_ERROR_BODY = "Hello User!\n"
			+ " Your GC Log couldn't be analyzed.\n"
			+ "Cheers,\n"
			+ "Examplesoft Team";
	
	public static final String NOTIFICATION_BODY = "Hello User!\n"
			+ " Your GCeasy report can be found here: " + URL_TOKEN + ".\n"
			+ "Cheers,\n"
			+ "Examplesoft Team";
	
	/**
	 * Passes a null share-URL prefix, so the prefix is taken from the request instead.
	 */
	public Object analyze(String filePath, String fileName, List<String> gcLines, 
			HttpServletRequest request, AuthData authData, String origin, 
			AcceptType acceptType, String xmlRootElement, 
			boolean isNormalizedUnits) throws Exception{
		return this.analyze(filePath, fileName, gcLines, request, authData, origin, acceptType, xmlRootElement, 
				isNormalizedUnits, null);
		
	}
	
	// Public method. Refactor the code carefully.
	public Object analyze(String filePath, String fileName, List<String> gcLines, 
						HttpServletRequest request, AuthData authData, String origin, 
						AcceptType acceptType, String xmlRootElement, 
						boolean isNormalizedUnits, String shareURLPrefix) throws Exception{
		// Set to true before every error return, so the finally block saves the report as failed;
		// it stays false on the save-only and success paths.
		boolean isErrorReport = Boolean.FALSE;
		GCAnalysisResult result = null;
		String shareURL = null;
		GCThreshold threshold = null;
		String pdfReport = null;
		// Puts the file path into the Log4j thread context so log lines written during this call
		// carry it; String.valueOf turns a null path into the text "null".
		ThreadContext.put(TxnInitFilter.FILE_PATH, String.valueOf(filePath));
		
		try {
			// Generate share URL.
			shareURL = StringUtil.isValid(shareURLPrefix) ? generateShareURL(shareURLPrefix, filePath) : generateShareURL(request, filePath);
			shareURL = shareURLSuffix(request, shareURL);
			
			// A save-only request stops here with only the share URL; the finally block still runs
			// and saves a report with a null result and isErrorReport false.
			boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
			if(isSaveOnlyFlag){
				return APIResponseBuilder.buildSaveOnlyResponse(shareURL, acceptType);
			}
			
			// Parse time filtering.
			TimeFilterInput tfInput = null;
			try {
				// The time filter must be parsed before the logs because parseLogs applies it
				// while reading events.
				tfInput = TimeFilterInputParser.parse(request);
			} catch (IllegalArgumentException e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to filter based on timestamp: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", e.getMessage(), 
						acceptType, xmlRootElement);
			}
			
			GCEventCalendar initialTimestamp = null;			
			try {
				initialTimestamp = InitialTimeStampInputParser.parse(request);
			} catch (IllegalArgumentException e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse InitialTimeStamp on timestamp: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse("Failed to parse initialTimestamp", e.getMessage(), 
						acceptType, xmlRootElement);
			}
			
			// Parse GC Logs
			GCLog gcLog = null;
			try {
				// The initial timestamp is null when the parameter is absent; it travels to the
				// parser inside OtherParameters.
				OtherParameters oParameters=new OtherParameters();
				oParameters.setInitialTimeStamp(initialTimestamp);
				gcLog = parseLogs(filePath, gcLines, tfInput, oParameters);
				// A null log, a null event list and an empty event list all count as unparseable.
				if(gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0){
					isErrorReport = Boolean.TRUE;
					return APIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, 
							acceptType, xmlRootElement);
				}
			}catch(IllegalStateException e){
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
				String reason = e.getMessage();
				String details = null;
				// Only this exact parser message gets the extra hint about preserving line breaks;
				// other IllegalStateException messages are returned with null details.
				if(reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
					details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
				}
				return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
			} catch (Throwable e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED,
						acceptType, xmlRootElement);
			}
			
			// Retrieve threshold if req.
			threshold = getGCThreshold(authData);
			
			// Analyze & report GC Events
			try {
				result = analyzeGCLogs(gcLog, filePath, threshold, tfInput, request);
				if(result == null){
					isErrorReport = Boolean.TRUE;
					return APIResponseBuilder.buildErrorResponse(LOG_ANALYSIS_FAILED, 
							acceptType, xmlRootElement);
				}
			} catch (Throwable e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse(e, LOG_ANALYSIS_FAILED,
						acceptType, xmlRootElement);
			}
			
			// Build Graph
			Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, request);
			
			// Yields the report URL without its path, then "&", the API channel value and
			// "&isPrinterFriendly=true"; the next line puts the request's URL prefix and "/" in
			// front.
			pdfReport = MyGCReportURLGeneratorServlet.generateURLWithOutPath(filePath) + "&" + Channel.CHANNEL_API + "&" + "isPrinterFriendly" + "=true";
			pdfReport = ShareURLUtil.urlPrefix(request) + "/" + pdfReport;
			
			// Both URLs get their host replaced only after all parts are joined. The replaced
			// share URL is what the upload handler, the response and the e-mail see.
			pdfReport = CloudUtil.replaceHost(pdfReport);
			shareURL = CloudUtil.replaceHost(shareURL);
			// Runs only after a successful analysis; if it throws, the exception leaves analyze
			// after the finally block has saved and notified.
			new YCReceiverServlet().handleEEGCUpload(result, shareURL, request, Boolean.TRUE, "API upload");
			
			// Build response
			return APIResponseBuilder.buildResponse(result, shareURL, threshold, 
												acceptType, isNormalizedUnits, graphs, pdfReport, request);
			
		}finally {
			// Runs on every return and on any exception that escapes, so result may be null and
			// threshold may be unset here.
			ReportSaver.saveAPIReport(result, filePath, fileName, isErrorReport, authData, origin, threshold, request);
			APINotifier.notifyEmail(shareURL, request);
		}
	}
	
	private static GCThreshold getGCThreshold(AuthData authData){
		try {
			if(authData == null) return null;
			return null;
		}catch(Exception e){
			s_logger.error("Failed to retrieve GC Threshold: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Appends "&channel=API" and then any time-filter and initial-timestamp fragments, each after
	 * "&". For example "X" with an initialTimestamp parameter becomes
	 * "X&channel=API&initialTimestamp=...".
	 */
	public static String shareURLSuffix(HttpServletRequest request, String shareURL){
		// A null or otherwise invalid URL yields "" with no parameters appended.
		if(StringUtil.isValid(shareURL) == false) return "";
		
		StringBuilder suffix = new StringBuilder();
		suffix.append(shareURL)
				.append("&")
				.append("channel")
				.append("=")
				.append(Channel.API.name());
		
		String timeFilterSuffix = TimeFilterInputParser.buildURLSuffix(request);
		if(StringUtil.isValid(timeFilterSuffix)){
			suffix.append("&")
				.append(timeFilterSuffix);
		}
		
		String initialTimeStampSuffix = InitialTimeStampInputParser.buildURLSuffix(request);
		if(StringUtil.isValid(initialTimeStampSuffix)){
			suffix.append("&")
				.append(initialTimeStampSuffix);
		}
		return suffix.toString();
	}
	
	/**
	 * Joins the caller's prefix with the generated report link; any failure is logged and gives
	 * null.
	 */
	public static String generateShareURL(String shareURLPrefix, String filePath){
		try {
			String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
			return shareURLPrefix + link;
		}catch(Exception e){
			s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Same as the prefix overload, but the prefix comes from the incoming request.
	 */
	public static String generateShareURL(HttpServletRequest request,String filePath){
		try {
			String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
			return ShareURLUtil.urlPrefix(request) + link;
		}catch(Exception e){
			s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * A new orchestrator is created for each call, so no parser state is shared between requests.
	 */
	public static GCLog parseLogs(String filePath, List<String> gcLines, TimeFilterInput tf, OtherParameters oParams){
		DiamondGCParserOrchestrator orchestrator =  new DiamondGCParserOrchestrator();
		s_logger.info("Parsing the file: " + filePath);
		return orchestrator.parse(gcLines, tf, oParams);
	}
	
	private GCAnalysisResult analyzeGCLogs(GCLog gcLog, String filePath, GCThreshold threshold, TimeFilterInput tfInput,
			HttpServletRequest request){
		DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();
		return analysisOrchestrator.orchestrate(gcLog, filePath, threshold, tfInput, request);
	}

	@Override
	public String getDefaultBucketName(Org org) {
		// Picks the bucket for the GC application and the given organisation.
		return S3FormBuilder.getBucketName(App.GC_EASY, org);
	}

	public String getXMLRootElement() {
		return GC_XML_ROOT_ELEMENT;
	}
}
