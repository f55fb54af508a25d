/*
 * doGet and doPost both run doProcess, which looks for the encoded path in three places and
 * decodes it. It then calls readDumps to fill a dump list and a top data list, and analyse to turn
 * them into session attributes and the page to forward to. Every failure ends in
 * UserErrorUtil.routeToErrorPage with a fixed message followed by a return, so nothing is
 * forwarded twice. Report pages read from the same session, and analyse clears the previous
 * report's attributes before it writes new ones. generateURL builds the link that doProcess later
 * reads back.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.OpeningPageComputer;
import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens a thread dump report by its share link (my-thread-report.jsp?1LineFilePath=...): reads
 * the dumps the link names (local disk or remote storage), parses and analyses each one and, for
 * several dumps, compares them. The analyses go into the session as "fastThreadAnalysisResult1..n"
 * and the comparison as "ComparativeAnalysisResult", each with its report sections built; then the
 * request goes to the page OpeningPageComputer chooses.
 */
public class MyThreadURLGeneratorServlet extends HttpServlet {
	private final static Logger s_logger = LogManager.getLogger(MyThreadURLGeneratorServlet.class);

	/**
	 * The names are tried in turn for the encoded path: the long name, then the short P, then a
	 * request attribute under the long name.
	 */
	public static final String ONE_LINE_FILE_PATH = "1LineFilePath";
	public static final String P = "p";
	public static final String COMPARATIVE_ANALYSIS_RESULT = "ComparativeAnalysisResult";
	/**
	 * dumpId=1 fits the attribute suffix that analyse gives the only result.
	 */
	public static final String SINGLE_REPORT_PAGE = "/ft-thread-report.jsp?dumpId=1";
	public static final String INVALID_REQUEST = "Sorry. Invalid request. Unable to share the report";
	public static final String FILE_NOT_FOUND = "Unable to find the thread dump. Is this file deleted?";
	public static final String PARSING_FAILED = "Thread dump format not recognized. Failed to parse.";

	/**
	 * @return the share link's path and query for the dumps at filePath (one path, or several in
	 *         one line), to be put after the URL prefix.
	 */
	public static String generateURL(String filePath) {
		// The path is Base64 encoded here and doProcess reverses this with CodecUtil.base64Decode,
		// so the link and the servlet must use the same codec.
		return "/" + ShareURLUtil.MY_THREAD_GENERATOR_URL + CodecUtil.base64Encode(filePath);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The encoded application name is set under "a" before any check, so the error routes
		// below also carry it.
		request.setAttribute("a", CodecUtil.base64Encode(App.FAST_THREAD.toString()));
		String encodedPath = request.getParameter(ONE_LINE_FILE_PATH);
		if (!StringUtil.isValid(encodedPath)) {
			encodedPath = request.getParameter(P);
		}
		if (!StringUtil.isValid(encodedPath)) {
			encodedPath = (String) request.getAttribute(ONE_LINE_FILE_PATH);
		}
		String oneLineFilePath = null;
		try {
			// A decoding failure is logged and leaves the path null, which then takes the same
			// INVALID_REQUEST route as a missing parameter.
			oneLineFilePath = StringUtil.isValid(encodedPath) ? CodecUtil.base64Decode(encodedPath) : null;
		} catch (Exception e) {
			s_logger.error("Failed to decode the share link " + encodedPath + ": " + ExceptionUtil.getDetails(e));
		}
		if (!StringUtil.isValid(oneLineFilePath)) {
			UserErrorUtil.routeToErrorPage(INVALID_REQUEST, request, response, App.FAST_THREAD);
			return;
		}

		List<ThreadDump> threadDumps = new ArrayList<ThreadDump>();
		List<TopData> topDatas = new ArrayList<TopData>();
		String error = readDumps(oneLineFilePath, threadDumps, topDatas, request);
		// Dumps with no threads are dropped before the checks, so files that parse only into empty
		// dumps end as PARSING_FAILED; top data is kept regardless.
		threadDumps.removeIf(threadDump -> threadDump.getThreads() == null || threadDump.getThreads().isEmpty());
		if (error == null && threadDumps.isEmpty()) {
			error = PARSING_FAILED;
		}
		if (error != null) {
			UserErrorUtil.routeToErrorPage(error, request, response, App.FAST_THREAD);
			return;
		}

		String page;
		try {
			// Any exception during analysis or report building becomes a generic error page, and
			// its cause appears only in the log.
			page = analyse(threadDumps, topDatas, oneLineFilePath, request);
		} catch (Exception e) {
			s_logger.error("Failed to analyse " + oneLineFilePath + ": " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Failed to analyze the thread dump.", request, response, App.FAST_THREAD);
			return;
		}
		request.getRequestDispatcher(page).forward(request, response);
	}

	/**
	 * Reads and parses every dump file of the one-line path into threadDumps and topDatas.
	 * @return the message for the user when that fails, else null.
	 */
	private String readDumps(String oneLineFilePath, List<ThreadDump> threadDumps, List<TopData> topDatas, HttpServletRequest request) {
		try {
			// One remote-or-local decision is made for the whole line and governs both how it is
			// split into file paths and how each file is read.
			boolean remote = StorageUtil.isS3FilePath(oneLineFilePath);
			List<String> filePaths = remote ? ShareURLUtil.convertToS3FilePaths(oneLineFilePath)
					: ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
			if (filePaths == null || filePaths.isEmpty()) {
				return INVALID_REQUEST;
			}
			for (String filePath : filePaths) {
				// One local path outside the upload folder rejects the whole request, even when
				// earlier files have already parsed.
				if (!remote && !isInsideUploadDir(filePath)) {
					s_logger.error("Local file path is outside the upload folder: " + filePath);
					return INVALID_REQUEST;
				}
				List<String> lines = remote ? readRemote(request, filePath) : FileUtil.readFileContents(filePath);
				// The file name without its suffix goes to the parser along with the lines. A null
				// result skips the file, so a request still succeeds when another file yields
				// threads.
				ThreadDumps parsed = new ThreadDumpParserOrchestrator().parse(lines, FileUtil.extractFileNameWithOutSuffix(filePath));
				if (parsed == null) {
					continue;
				}
				if (parsed.getThreadDumps() != null) {
					threadDumps.addAll(parsed.getThreadDumps());
				}
				if (parsed.getTopDatas() != null) {
					topDatas.addAll(parsed.getTopDatas());
				}
			}
			return null;
		} catch (IOException e) {
			s_logger.error("Failed to read " + oneLineFilePath + ": " + ExceptionUtil.getDetails(e));
			return FILE_NOT_FOUND;
		} catch (Exception e) {
			s_logger.error("Failed to parse " + oneLineFilePath + ": " + ExceptionUtil.getDetails(e));
			return PARSING_FAILED;
		}
	}

	/**
	 * Analyses the dumps (in time order) into the session and returns the page to open.
	 */
	private String analyse(List<ThreadDump> threadDumps, List<TopData> topDatas, String oneLineFilePath, HttpServletRequest request) {
		// Sorting first makes the session numbering 1..n follow dump time, not file order.
		FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);
		// An empty top data list is passed as null. The one resulting analysis goes to embedCPUMem
		// for all dumps and then to each per-dump analysis.
		TopAnalysisResult topAnalysisResult = TopHAnalyzer.analyze(topDatas.isEmpty() ? null : topDatas);
		ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps, topAnalysisResult);
		List<AnalysisResult> results = new ArrayList<AnalysisResult>();
		for (ThreadDump threadDump : threadDumps) {
			AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(threadDump, topAnalysisResult);
			result.setOneLineFilePath(oneLineFilePath);
			results.add(result);
		}

		HttpSession session = request.getSession(Boolean.TRUE);
		// Collections.list copies the names first, so removing attributes inside the loop does not
		// disturb the enumeration. Clearing every ANALYSIS_RESULT-prefixed name matters when the
		// dump count shrinks: after a 3-dump report, a 2-dump one would otherwise leave result 3
		// behind.
		for (String name : Collections.list(session.getAttributeNames())) {
			if (name.startsWith(FastThreadHTMLReporter.ANALYSIS_RESULT)) {
				session.removeAttribute(name);
			}
		}
		session.removeAttribute(COMPARATIVE_ANALYSIS_RESULT);
		for (int i = 0; i < results.size(); i++) {
			session.setAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + (i + 1), results.get(i));
		}
		// All results are stored before any content is built. buildContent is given the session
		// and the 1-based dump number rather than the result itself.
		for (int i = 0; i < results.size(); i++) {
			PatternsHTMLBuilder content = new PatternsHTMLBuilder();
			content.buildContent(session, i + 1, request);
			results.get(i).setHtmlContent(content);
		}
		// With one dump there is no comparison: COMPARATIVE_ANALYSIS_RESULT stays removed and the
		// single report page opens.
		if (results.size() == 1) {
			return SINGLE_REPORT_PAGE;
		}

		// The comparison is built from per-dump results that already carry their HTML content. It
		// is stored in the session only after its own comparative content has been set.
		MultiDumpAnalysisResult mResult = new FastThreadComparatorOrchestrator().compare(results);
		mResult.setOneLineFilePath(oneLineFilePath);
		PatternsComparativeHTMLBuilder comparativeContent = new PatternsComparativeHTMLBuilder();
		comparativeContent.buildContent(mResult, request);
		mResult.setComparativeHtmlContent(comparativeContent);
		session.setAttribute(COMPARATIVE_ANALYSIS_RESULT, mResult);
		return OpeningPageComputer.find(mResult);
	}

	private static List<String> readRemote(HttpServletRequest request, String filePath) throws IOException {
		Org org = CloudUtil.getOrg(request);
		// Requests that AppOffering.isYCrashReport accepts read from the App.YC bucket of the
		// user's org, and all others from the FAST_THREAD bucket.
		String bucket = AppOffering.isYCrashReport(request) ? S3FormBuilder.getBucketName(App.YC, org)
				: S3FormBuilder.getBucketName(App.FAST_THREAD, org);
		return StorageUtil.getReader().readStorageFileContents(bucket, filePath);
	}

	private static boolean isInsideUploadDir(String filePath) throws IOException {
		// Without a configured upload folder, no local path is accepted.
		if (!StringUtil.isValid(FileUtil.getUploadDir())) {
			return Boolean.FALSE;
		}
		// Both sides are canonicalized, so ".." segments and symbolic links are resolved before
		// the prefix test. The appended separator means that, with upload dir /data/up, the file
		// /data/upload/x.txt fails startsWith.
		String baseDir = new File(FileUtil.getUploadDir()).getCanonicalPath();
		if (!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
		return new File(filePath).getCanonicalPath().startsWith(baseDir);
	}
}
