/*
 * Handles a thread dump sent through the API. It builds a shareable report URL, parses the
 * submitted lines into one or more dumps plus any top output, and analyzes each dump. When there
 * are several dumps it compares them, then hands everything to the yCrash receiver and builds the
 * response in the requested format. Parse failures become error responses instead of exceptions.
 * On every exit path the finally block records the request and whatever results exist through
 * ReportSaver.
 */
package com.renvalor.fastthread.api;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.App;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadAPIServlet extends BaseAPIServlet {
    protected static final Logger s_logger = LogManager.getLogger(FastThreadAPIServlet.class);
    /**
     * Message returned when parsing yields no usable dump or throws anything other than an
     * IllegalStateException.
     */
    public static final String LOG_PARSING_FAILED = "Thread dump format not recognized. Failed to parse.";
    public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";

    /**
     * Root element reported by getXMLRootElement; the analyze methods take their own
     * xmlRootElement argument.
     */
    public static final String FT_XML_ROOT_ELEMENT = "fastthreadResponse";

    /**
     * Delegates with a null share prefix, so the URL is built from the request.
     */
    public Object analyze(String filePath, String fileName, List<String> aThreadDumpContent, HttpServletRequest request,
                          AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

        return analyze(filePath, fileName, aThreadDumpContent, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
    }

    public Object analyze(String filePath, String fileName, List<String> aThreadDumpContent, HttpServletRequest request,
                          AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, String shareURLPrefix) throws Exception{
        // Declared outside the try so the finally block can save whatever results were collected,
        // including an empty list on early returns.
        List<AnalysisResult> results = new ArrayList<AnalysisResult>();
        // Set to true only on the parse-failure paths; a save-only request, or an exception thrown
        // later in analysis, is saved with false.
        boolean isErrorReport = Boolean.FALSE;
        try {
            // A valid explicit prefix wins over the one built from the request; either way the URL
            // is null when filePath is not valid.
            String URL = StringUtil.isValid(shareURLPrefix) ? generateSharedURL(shareURLPrefix, filePath) : generateSharedURL(request, filePath);
            boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
            // Save-only requests skip parsing and analysis and return just the URL; the finally
            // block still saves the report with an empty result list.
            if (isSaveOnlyFlag) {
                Object response = ThreadDumpAPIResponseBuilder.buildSaveOnlyResponse(URL, acceptType);
                return response;
            }

            List<ThreadDump> threadDumps = new ArrayList<>();
            List<TopData> topDatas = null;
            ThreadDumpParserOrchestrator orchestrator = new ThreadDumpParserOrchestrator();

            try {
                ThreadDumps shellObject = orchestrator.parse(aThreadDumpContent, fileName);
                if (shellObject != null) {
                    threadDumps.addAll(shellObject.getThreadDumps());

                    topDatas = shellObject.getTopDatas();
                }

                // Only the first dump's thread list is checked. Zero dumps, or a first dump
                // without threads, is reported as a format that could not be parsed.
                if (threadDumps == null || threadDumps.size() == 0 || threadDumps.get(0).getThreads() == null) {
                    isErrorReport = Boolean.TRUE;
                    Object response = ThreadDumpAPIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, acceptType, xmlRootElement);
                    return response;
                }
            } catch (IllegalStateException e) {
                s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
                isErrorReport = Boolean.TRUE;
                String reason = e.getMessage();
                String details = null;
                // This message text is matched so that the error gains a hint to send the body
                // with --data-binary, which keeps line breaks intact.
                if(reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")){
                    details =  "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
                }
                Object response = ThreadDumpAPIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
                return response;
            } catch (Throwable e) {
                s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
                isErrorReport = Boolean.TRUE;
                Object response = ThreadDumpAPIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, acceptType, xmlRootElement);
                return response;
            }

            // Sorting before analysis makes the results list, and so the comparison, follow dump
            // timestamps.
            FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);

            List<String>		filePaths = new ArrayList<String>();
            filePaths.add(filePath);

            TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);

            // CPU and memory figures from the top data are attached to the dumps before any
            // per-dump analysis runs.
            ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps, topHAnalysisResult);

            for(ThreadDump threadDump : threadDumps) {
                ThreadDumpAnalysisOrchestrator analysisOrchestrator = new ThreadDumpAnalysisOrchestrator();
                AnalysisResult result = analysisOrchestrator.orchestrate(threadDump, topHAnalysisResult);
                // Every result gets the same one-line path, because the API receives a single file
                // even when it holds several dumps.
                result.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));

                results.add(result);
            }

            MultiDumpAnalysisResult comparativeResult = null;
            // A comparative result exists only for two or more dumps; with one dump it stays null
            // for both the upload and the response builder.
            if (results.size() > 1) {
                FastThreadComparatorOrchestrator comparatorOrchestrator = new FastThreadComparatorOrchestrator();
                comparativeResult = comparatorOrchestrator.compare(results);
                comparativeResult.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
            }

            // The host is replaced before the upload and the response, so both carry the replaced
            // URL.
            URL = CloudUtil.replaceHost(URL);
            //insert YCrash Data
            YCReceiverServlet ycReceiverServlet = new YCReceiverServlet();
            ycReceiverServlet.handleEEFTUpload(comparativeResult, results, URL, topHAnalysisResult, request, Boolean.TRUE, "API upload");

            Object response = ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, URL, acceptType, request, topHAnalysisResult);
            return response;
        } finally{
            // Runs on success, on each early return, and when an exception escapes, so every API
            // call is recorded.
            ReportSaver.saveFTAPIReport(request, results, filePath, fileName, origin, authData, isErrorReport);
        }
    }

    public String generateSharedURL(HttpServletRequest request, String filePath) {
        if (!StringUtil.isValid(filePath)) {
            return null;
        }

        String URLSuffix = MyThreadURLGeneratorServlet.generateURL(filePath);
        // A suffix S yields prefix + S + "&channel=API", since Channel.API.name() returns the
        // constant's name.
        String URL = ShareURLUtil.urlPrefix(request) + URLSuffix + "&" + "channel" + "=" + Channel.API.name();
        // Drops "api." from the host name only.
        URL = URL.replaceFirst("://api\\.", "://");

        return URL;
    }

    private String generateSharedURL(String urlPrefix, String filePath) {
        if (!StringUtil.isValid(filePath)) {
            return null;
        }

        String URLSuffix = MyThreadURLGeneratorServlet.generateURL(filePath);
        String URL = urlPrefix + URLSuffix + "&" + "channel" + "=" + Channel.API.name();
        // Applies the same "api." host rewrite as the request-based variant.
        URL = URL.replaceFirst("://api\\.", "://");

        return URL;
    }

    @Override
    public String getDefaultBucketName(Org org) {
        // The storage bucket is chosen from the app and the caller's org.
        return S3FormBuilder.getBucketName(App.FAST_THREAD, org);
    }

    public String getXMLRootElement() {
        return FT_XML_ROOT_ELEMENT;
    }
}
