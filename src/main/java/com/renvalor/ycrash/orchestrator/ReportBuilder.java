/*
 * Builds a YCrashResult for one stored incident by reading each artefact file in its folder and
 * passing it through the matching parser or analyser. build sets up one shared ProblemPrinter and
 * loads metadata and notes. It then reads the stored GC, thread dump and heap dump API answers as
 * JSON, runs the top and ps analysis, and finally each line-based section in SECTIONS order. Every
 * analyser adds its root-cause items to that same printer. Each step catches its own failures, so
 * one bad artefact leaves only its part null, and the exists helpers let pages check single
 * artefacts of the request's incident.
 */
package com.renvalor.ycrash.orchestrator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.AccessLogAnalyzer;
import com.renvalor.ycrash.analyzer.AppLogAnalyzer;
import com.renvalor.ycrash.analyzer.DFAnalyzer;
import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.AccessLogParser;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.HDSubParser;
import com.renvalor.ycrash.parser.KernelParser;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.PingParser;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.parser.VMStatParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns an incident folder into a YCrashResult: reads each artefact the agent stored
 * (YCrashDataType.fileName()), runs its parser and analyser, and collects the root-cause items in
 * one ProblemPrinter. A missing or unreadable artefact leaves its part of the result null.
 */
public class ReportBuilder {

	private final static Logger s_logger = LogManager.getLogger(ReportBuilder.class);

	/**
	 * Name of a marker file in the incident folder whose presence means the heap dump analysis is
	 * still running. doesHDAnalysisInProgressFileExist checks for it.
	 */
	public static final String HD_ANALYSIS_IN_PROGRESS = "hd-analysis-in-progress.txt";

	/** The artefacts read as lines into their part of the result, in this order. */
	private static final YCrashDataType[] SECTIONS = { YCrashDataType.HDSUB, YCrashDataType.DF, YCrashDataType.VMSTAT,
			YCrashDataType.NETSTAT, YCrashDataType.KERNEL, YCrashDataType.PING, YCrashDataType.DMESG, YCrashDataType.APP_LOG,
			YCrashDataType.ACCESS_LOG };

	/**
	 * @return the whole result of the request's incident (parameters path, or ou, de, app and ts);
	 *         an empty result (isValid() false) when the incident cannot be read.
	 */
	public static YCrashResult build(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// The request's coordinates resolve to the RCA incident folder. A request that names
			// no incident throws IllegalArgumentException, which is caught below and turned into
			// an empty result.
			return build(storeMan, storeMan.computeStorageDir(request, Workflow.RCA).toString(), request);
		} catch (Exception e) {
			s_logger.error("Failed to build the incident report: " + ExceptionUtil.getDetails(e));
			return new YCrashResult();
		}
	}

	/**
	 * @param dir the incident folder, ending with the storage separator
	 * @param request the report request (app thresholds, report links)
	 */
	public static YCrashResult build(StoreMan storeMan, String dir, HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		// One printer is shared by every add step, so the RCA items of all artefacts land in one
		// report.
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		result.setRcaReport(rcaReport);
		result.setStoragePath(dir);

		// Metadata and notes are read first and independently of each other; each is null when its
		// file is missing.
		result.setMetaData(storeMan.readMetaData(dir));
		result.setNotes(storeMan.readNotes(dir));

		// The JSON-based analyses run before top and the line sections. Each returns quietly when
		// its file is missing or holds a failure answer.
		addGC(result, storeMan, dir, rcaReport, request);
		addThreadDump(result, storeMan, dir, rcaReport, request);
		addHeapDump(result, storeMan, dir, rcaReport, request);
		addTop(result, storeMan, dir, rcaReport, request);

		// The SECTIONS order sets the order in which the remaining artefacts add their RCA items
		// to the shared report.
		for (YCrashDataType dataType : SECTIONS) {
			addSection(result, storeMan, dir, dataType, rcaReport, request);
		}
		return result;
	}

	/**
	 * Runs the top (and ps) analysis alone, as the process table and M3 need it.
	 *
	 * @return a result holding the top analysis and its RCA items; its top result is null when the
	 *         incident has no top output.
	 */
	public static YCrashResult doTopAnalysis(HttpServletRequest request, Workflow workflow) {
		// Unlike build, the printer and result are created before the try, so a failure still
		// returns a result holding the empty report.
		YCrashResult result = new YCrashResult();
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		result.setRcaReport(rcaReport);
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// The workflow picks the root: M3 uses the m3 root, and any other workflow uses the
			// ycrash root.
			String dir = storeMan.computeStorageDir(request, workflow).toString();
			result.setStoragePath(dir);
			// Only top runs here, so every other part of the result stays null.
			addTop(result, storeMan, dir, rcaReport, request);
		} catch (Exception e) {
			s_logger.error("Failed to do the top analysis: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	private static void addTop(YCrashResult result, StoreMan storeMan, String dir, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			List<String> lines = read(storeMan, dir, YCrashDataType.TOP);
			// An empty top file is treated like a missing one and leaves the top result null.
			if (lines == null || lines.isEmpty()) {
				return;
			}
			// The factory picks a parser from the lines themselves; when no parser matches, the
			// top result stays null.
			TopParser parser = TopParserFactory.chooseParser(lines);
			List<TopData> topDatas = parser == null ? null : parser.parse(lines);
			if (topDatas == null || topDatas.isEmpty()) {
				return;
			}
			List<String> psLines = read(storeMan, dir, YCrashDataType.PS);
			// ps output is optional; without it the task table is built with a null PSTable.
			PSTable psTable = psLines == null ? null : PSParser.parse(psLines);

			TopAnalysisResult topResult = new TopAnalysisResult();
			TopAnalyzer.buildTaskTable(topResult, topDatas, psTable, rcaReport, new AtomicInteger(0), request);
			result.setTopResult(topResult);
		} catch (Exception e) {
			s_logger.error("Failed to analyze the top output of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static void addDF(YCrashResult result, List<String> lines, ProblemPrinter rcaReport, HttpServletRequest request) {
		// The factory picks a df parser from the lines; when none matches, the disk part is left
		// untouched.
		DiskUsageParser parser = DiskUsageParserFactory.chooseDiskUsageParser(lines);
		if (parser == null) {
			return;
		}
		List<DFData> dfDatas = parser.parse(lines);
		// When the parser yields null, the disk part is set to null rather than analysed.
		result.setDfDatas(dfDatas == null ? null : DFAnalyzer.analyze(dfDatas, rcaReport, request));
	}

	private static void addGC(YCrashResult result, StoreMan storeMan, String dir, ProblemPrinter rcaReport, HttpServletRequest request) {
		String json = readJSON(storeMan, dir, YCrashDataType.GC);
		if (json == null) {
			return;
		}
		try {
			// Parsing into the response type can throw, so a malformed analysis is logged and
			// leaves the GC part null.
			GCEasyJSONResponse gcResponse = new Gson().fromJson(json, GCEasyJSONResponse.class);
			result.setGcResult(gcResponse);
			// A response without a problem list counts as zero problems, so no RCA item is added.
			int problems = gcResponse.getProblem() == null ? 0 : gcResponse.getProblem().size();
			if (problems > 0) {
				RCAReportItemFactoryYC.buildAnalysisItem(rcaReport, Pattern.GC, "GC: " + problems + " problem(s) detected. ", ReportURL.gc.get(request));
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the GC analysis of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static void addThreadDump(YCrashResult result, StoreMan storeMan, String dir, ProblemPrinter rcaReport, HttpServletRequest request) {
		String json = readJSON(storeMan, dir, YCrashDataType.THREAD_DUMP);
		if (json == null) {
			return;
		}
		try {
			FastThreadJSONResponse tdResponse = new Gson().fromJson(json, FastThreadJSONResponse.class);
			// The thread result is built from the dump report inside the response, and its problem
			// count decides whether an RCA item is added.
			YCrashThreadResult threadResult = new YCrashThreadResult(tdResponse.getThreadDumpReport());
			result.setThreadResult(threadResult);
			if (threadResult.getProblem() > 0) {
				RCAReportItemFactoryYC.buildAnalysisItem(rcaReport, Pattern.THREAD, "Threads: " + threadResult.getProblem() + " problem(s) detected. ", ReportURL.threadDump.get(request));
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the thread dump analysis of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static void addHeapDump(YCrashResult result, StoreMan storeMan, String dir, ProblemPrinter rcaReport, HttpServletRequest request) {
		String json = readJSON(storeMan, dir, YCrashDataType.HEAP_DUMP);
		if (json == null) {
			return;
		}
		try {
			HeapHeroJSONResponse hdResponse = new Gson().fromJson(json, HeapHeroJSONResponse.class);
			YCrashHeapResult heapResult = new YCrashHeapResult(hdResponse);
			// The web report link is copied onto the heap result separately from the constructor.
			heapResult.setWebReport(hdResponse.getWebReport());
			// Problems are reduced to their descriptions. A null list gives an empty one, so the
			// heap result always has a list once parsing succeeds.
			List<String> problems = new ArrayList<>();
			if (hdResponse.getProblems() != null) {
				for (Problem problem : hdResponse.getProblems()) {
					problems.add(problem.getDescription());
				}
			}
			heapResult.setProblems(problems);
			result.setHeapResult(heapResult);
			if (!problems.isEmpty()) {
				RCAReportItemFactoryYC.buildAnalysisItem(rcaReport, Pattern.HEAP, "Heap: " + problems.size() + " problem(s) detected. ", ReportURL.heapDump.get(request));
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the heap dump analysis of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * @return the stored API answer when it is an analysis, null when missing or a failure answer.
	 */
	private static String readJSON(StoreMan storeMan, String dir, YCrashDataType dataType) {
		List<String> lines = read(storeMan, dir, dataType);
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		// The stored lines are rejoined with newlines so the JSON can be parsed as a whole.
		String json = String.join("\n", lines);
		return isAnalysis(json) ? json : null;
	}

	/**
	 * @return true when the text is a JSON object without a "fault".
	 */
	private static boolean isAnalysis(String json) {
		try {
			// getAsJsonObject throws for arrays, primitives or invalid text, and the catch turns
			// that into false. An object with a fault member is treated as an error answer.
			JsonObject object = JsonParser.parseString(json).getAsJsonObject();
			return !object.has("fault");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds the part of the artefact when the incident has it; a failure is logged and leaves the
	 * part empty.
	 */
	private static void addSection(YCrashResult result, StoreMan storeMan, String dir, YCrashDataType dataType, ProblemPrinter rcaReport, HttpServletRequest request) {
		List<String> lines = read(storeMan, dir, dataType);
		// Only a missing file skips the section. An empty file still reaches its parser, unlike
		// top and the JSON artefacts.
		if (lines == null) {
			return;
		}
		try {
			switch (dataType) {
			case HDSUB:
				result.setHdSub(HDSubParser.parse(lines));
				break;
			case DF:
				addDF(result, lines, rcaReport, request);
				break;
			case VMSTAT:
				// VMStat and access log output are parsed and analysed without the report, so they
				// add no RCA items here.
				result.setVmStatResult(VMStatAnalyzer.analyze(VMStatParser.parse(lines)));
				break;
			case NETSTAT:
				result.setNetstatResult(NetstatAnalyzer.analyze(NetstatParser.parse(lines)));
				break;
			case KERNEL:
				result.setKernel(KernelParser.parse(lines));
				break;
			case PING:
				result.setPing(PingParser.parse(lines));
				break;
			case DMESG:
				// dmesg is kept as raw text, joined with newlines, without parsing.
				result.setDmesg(String.join("\n", lines));
				break;
			case APP_LOG:
				// the analyser wraps the lines; the result keeps the lines themselves
				AppLog appLog = AppLogAnalyzer.analyze(lines, rcaReport, request);
				result.setAppLog(appLog == null ? null : appLog.getLogLines());
				break;
			case ACCESS_LOG:
				result.setAccessLogAnalysisResult(AccessLogAnalyzer.analyze(AccessLogParser.parse(lines)));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to build the " + dataType.getText() + " part of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static List<String> read(StoreMan storeMan, String dir, YCrashDataType dataType) {
		String filePath = storeMan.buildFilePath(dir, dataType.fileName());
		// A missing file gives null without any read being attempted.
		return storeMan.doesFileExist(filePath) ? storeMan.read(filePath) : null;
	}

	private static boolean exists(HttpServletRequest request, String fileName) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// Each check resolves the request's RCA incident folder again, so a request without
			// incident coordinates is logged and reported as false.
			return storeMan.doesFileExist(storeMan.buildFilePath(storeMan.computeStorageDir(request, Workflow.RCA).toString(), fileName));
		} catch (Exception e) {
			s_logger.error("Failed to check " + fileName + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * @return true when the incident has a GC analysis (gc-api-response.json).
	 */
	public static boolean doesGCFileExist(HttpServletRequest request) {
		return exists(request, YCrashDataType.GC.fileName());
	}

	/**
	 * @return true when the incident has a thread dump analysis (td-api-response.json).
	 */
	public static boolean doesTDFileExist(HttpServletRequest request) {
		return exists(request, YCrashDataType.THREAD_DUMP.fileName());
	}

	/**
	 * @return true when the incident has a heap dump analysis (hd-api-response.json).
	 */
	public static boolean doesHDFileExist(HttpServletRequest request) {
		return exists(request, YCrashDataType.HEAP_DUMP.fileName());
	}

	/**
	 * @return true when the incident has a heap dump substitute (hdsub.txt).
	 */
	public static boolean doesHDSubFileExist(HttpServletRequest request) {
		return exists(request, YCrashDataType.HDSUB.fileName());
	}

	/**
	 * @return true while the incident's heap dump is being analysed.
	 */
	public static boolean doesHDAnalysisInProgressFileExist(HttpServletRequest request) {
		// This marker is a plain file name in the incident folder, not a YCrashDataType.
		return exists(request, HD_ANALYSIS_IN_PROGRESS);
	}

	/**
	 * @return true when the stored heap dump answer is an analysis with a heap size, false for a
	 *         failure answer or none.
	 */
	public static boolean isValidHDResponse(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// readJSON already drops a missing file, a non-object and a fault answer, so only
			// analyses reach the total size check.
			String json = readJSON(storeMan, storeMan.computeStorageDir(request, Workflow.RCA).toString(), YCrashDataType.HEAP_DUMP);
			if (json == null) {
				return false;
			}
			HeapHeroJSONResponse hdResponse = new Gson().fromJson(json, HeapHeroJSONResponse.class);
			// An analysis counts as valid here only when it reports a non-blank total size.
			return hdResponse != null && StringUtil.isValid(hdResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to validate the heap dump answer: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
}
