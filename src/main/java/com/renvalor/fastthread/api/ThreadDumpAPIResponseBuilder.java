/*
 * Turns the analysis results of one or more thread dumps into the API answer, and builds the plain
 * success and failure answers through BaseAPIResponseBuilder. buildResponse puts every
 * AnalysisResult into a scratch MockHttpSession. It runs one PatternsHTMLBuilder per dump and a
 * PatternsComparativeHTMLBuilder for the multi-dump result. mapProblemPrinter turns each builder's
 * ProblemPrinter into Problem lists, and toThreadDumpReport, with the count and names helpers,
 * copies each result into a ThreadDumpReport. serialise writes the FastThreadJSONResponse last.
 * All methods are static and share nothing but the logger.
 */
package com.renvalor.fastthread.api;

import com.renvalor.fastthread.api.pojo.BlockedThreads;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadGroup;
import com.renvalor.fastthread.api.pojo.ThreadResource;
import com.renvalor.fastthread.api.pojo.ThreadsLength;
import com.renvalor.fastthread.api.pojo.ThreadsMethod;
import com.renvalor.fastthread.api.pojo.ThreadsStackTrace;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.mock.web.MockHttpSession;

import com.google.gson.GsonBuilder;

/**
 * Builds the thread dump API's answers: JSON, or XML under the root "fastthreadResponse". Both
 * are written from the same Gson JSON, so their keys are the pojos' field names (the names the
 * readers of this answer, which parse it back with Gson, expect).
 */
public class ThreadDumpAPIResponseBuilder extends BaseAPIResponseBuilder {
	private final static Logger s_logger = LogManager.getLogger(ThreadDumpAPIResponseBuilder.class);

	public static final String XML_ROOT_ELEMENT = "fastthreadResponse";
	/** Most groups a list of the answer carries (repeating stack traces, most used methods). */
	public static final int MAX_GROUPS = 10;

	/**
	 * @return the answer to a save-only request: success with the report's address and no analysis.
	 */
	public static Object buildSaveOnlyResponse(String shareURL, AcceptType acceptType) {
		BaseJSONResponse response = new BaseJSONResponse();
		// Graph and web links both name the saved report; no PDF link is set here.
		response.setGraphURL(shareURL);
		response.setWebReport(shareURL);
		// Boolean.TRUE, where buildErrorResponse passes FALSE, turns the base error builder's
		// answer into the success answer, with "File saved" in the reason slot and no details.
		return buildBaseErrorResponse(response, "File saved", null, acceptType, XML_ROOT_ELEMENT, Boolean.TRUE);
	}

	/**
	 * @return the failure answer with msg as its reason and no details.
	 */
	public static Object buildErrorResponse(String msg, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(msg, null, acceptType, xmlRootElement);
	}

	/**
	 * @return the failure answer with the reason and the details.
	 */
	public static Object buildErrorResponse(String reason, String details, AcceptType acceptType, String xmlRootElement) {
		// The fresh response gets no links, unlike buildSaveOnlyResponse.
		return buildBaseErrorResponse(new BaseJSONResponse(), reason, details, acceptType, xmlRootElement, Boolean.FALSE);
	}

	/**
	 * @return the failure answer with msg as its reason and the throwable's message as details.
	 */
	public static Object buildErrorResponse(Throwable e, String msg, AcceptType acceptType, String xmlRootElement) {
		// String.valueOf turns a null message into the text "null", so a throwable without a
		// message still gives details; only a null throwable leaves details null.
		return buildErrorResponse(msg, e == null ? null : String.valueOf(e.getMessage()), acceptType, xmlRootElement);
	}

	/**
	 * The analysis answer: one report per dump with the problems its report sections find, and,
	 * for several dumps, the threads that stayed in one state across them and the problems the
	 * comparison finds. The links point to the web report at url. The report sections are built
	 * here and kept in the results (setHtmlContent, setComparativeHtmlContent).
	 */
	public static Object buildResponse(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results, String url,
			AcceptType acceptType, HttpServletRequest request, TopAnalysisResult topAnalysisResult) {
		FastThreadJSONResponse response = new FastThreadJSONResponse();
		// The wording of every Problem in this answer is chosen once here from the request:
		// YC_HEADER when AppOffering's report check on the request is true, otherwise
		// API_DESCRIPTION. It covers the per-dump problems and the comparison's problems alike.
		ProblemCountDescriptionType descriptionType = AppOffering.isYCrashReport(request) ? ProblemCountDescriptionType.YC_HEADER
				: ProblemCountDescriptionType.API_DESCRIPTION;

		// the report sections read the results from a session, by dump id
		MockHttpSession session = new MockHttpSession();
		// Every result goes into the session before any builder runs. Each key is ANALYSIS_RESULT
		// plus the 1-based dump number, so three results are stored under ANALYSIS_RESULT + 1, + 2
		// and + 3. The session lives only for this call.
		for (int i = 0; i < results.size(); i++) {
			session.setAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + (i + 1), results.get(i));
		}
		// The dump number i + 1 given to buildContent must match the session key used above for
		// the same result.
		for (int i = 0; i < results.size(); i++) {
			AnalysisResult result = results.get(i);
			PatternsHTMLBuilder content = new PatternsHTMLBuilder();
			// content.pc is read only after buildContent. The same built content is kept on the
			// result through setHtmlContent.
			content.buildContent(session, i + 1, request);
			result.setHtmlContent(content);
			// If mapProblemPrinter fails and returns null, toThreadDumpReport puts an empty
			// problem list in its place, so every dump still gets its report.
			response.addReport(toThreadDumpReport(result, mapProblemPrinter(content.pc, descriptionType)));
		}

		// Comparative problems go on the response itself, not on any dump's report. Without a
		// comparative result, the problem field and the four state lists stay unset.
		if (comparativeResult != null) {
			PatternsComparativeHTMLBuilder content = new PatternsComparativeHTMLBuilder();
			content.buildContent(comparativeResult, request);
			comparativeResult.setComparativeHtmlContent(content);
			response.setProblem(mapProblemPrinter(content.pc, descriptionType));
			// A null map gives a null list, which Gson by default leaves out of the JSON and so
			// out of the XML; an empty map gives an empty list.
			response.setThreadsRemainingInRunnableState(toThreadsMethods(comparativeResult.getLoopingThreads()));
			response.setThreadsStuckInBlockedState(toThreadsMethods(comparativeResult.getBlockedThreads()));
			response.setThreadsRemainingInWaitingState(toThreadsMethods(comparativeResult.getWaitingThreads()));
			response.setThreadsRemainingInTimedWaitingState(toThreadsMethods(comparativeResult.getTimedWaitingThreads()));
		}

		// Success is set whatever happened in mapProblemPrinter; a mapping failure there only
		// empties that report's problems.
		response.setIsSuccess(Boolean.TRUE);
		if (url != null) {
			response.setGraphURL(url);
			response.setWebReport(url);
			// The PDF link is the web link with the printer-friendly flag appended after "&", e.g.
			// r?p=1 becomes r?p=1&isPrinterFriendly=true. With a null url none of the three links
			// is set.
			response.setPDFReport(url + "&" + "isPrinterFriendly" + "=true");
		}
		return serialise(response, acceptType);
	}

	/**
	 * The problems (SEVERE) and warnings (WARNING) of the printer, worded as descriptionType says;
	 * null when that fails.
	 */
	public static List<Problem> mapProblemPrinter(ProblemPrinter pc, ProblemCountDescriptionType descriptionType) {
		// Severe problems come before warnings, and within each level the order follows the map's
		// iteration. Any exception, including one from a null printer or a null map, is logged and
		// makes the whole result null rather than a partial list.
		try {
			List<Problem> problems = new ArrayList<Problem>();
			addProblems(problems, pc.getProblemCountMap(), ProblemLevel.SEVERE, descriptionType);
			addProblems(problems, pc.getWarningCountMap(), ProblemLevel.WARNING, descriptionType);
			return problems;
		} catch (Exception e) {
			s_logger.error("Failed to map the problems: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private static void addProblems(List<Problem> problems, Map<Pattern.Effect, List<ProblemCountDescription>> map, ProblemLevel level,
			ProblemCountDescriptionType descriptionType) {
		// The Effect keys are dropped and each description becomes one Problem at the given level;
		// e.g. two effects holding one and two descriptions add three Problems.
		for (List<ProblemCountDescription> descriptions : map.values()) {
			for (ProblemCountDescription description : descriptions) {
				problems.add(new Problem(level, descriptionType.getDescription(description)));
			}
		}
	}

	private static String serialise(FastThreadJSONResponse response, AcceptType acceptType) {
		String json = new GsonBuilder().disableHtmlEscaping().create().toJson(response);
		if (acceptType == AcceptType.XML) {
			// For XML, org.json reparses the same JSON and wraps it in the root element. It
			// escapes markup characters itself and writes each JSON array as repeated elements
			// named by its key.
			return XML.toString(new JSONObject(json), XML_ROOT_ELEMENT);
		}
		return json;
	}

	private static ThreadDumpReport toThreadDumpReport(AnalysisResult result, List<Problem> problems) {
		ThreadDumpReport report = new ThreadDumpReport();
		report.setProblem(problems != null ? problems : new ArrayList<Problem>());
		ThreadDump threadDump = result.getThreadDump();
		// Without a parsed dump only the problems are reported; every other section stays unset
		// and is left out of the answer.
		if (threadDump == null) {
			return report;
		}
		report.setJVMType(threadDump.getJVMType());
		report.setTimestamp(threadDump.getTimestampPrettyString());
		// count treats a missing list as 0, so a dump without threads reports 0 instead of
		// failing.
		report.setThreadCount(count(threadDump.getThreads()));
		report.setGcThreadsCount(count(result.getGCThreads()));

		List<ThreadsState> threadStates = new ArrayList<ThreadsState>();
		if (result.getThreadStates() != null) {
			// One entry per state group, in the result's order, with every thread named; these
			// entries are neither filtered nor capped.
			for (SameTypeThreads state : result.getThreadStates()) {
				ThreadsState threadsState = new ThreadsState();
				threadsState.setThreadState(state.getType());
				threadsState.setThreadCount(count(state.getThreads()));
				threadsState.setThreads(names(state.getThreads()));
				threadStates.add(threadsState);
			}
		}
		report.setThreadStates(threadStates);

		List<ThreadsStackTrace> repeatingStackTraces = new ArrayList<ThreadsStackTrace>();
		if (result.getSameStackTraceObjects() != null) {
			for (RepeatingStackTraceThreads group : result.getSameStackTraceObjects()) {
				// Keeps only groups of two or more threads, at most MAX_GROUPS of them, in the
				// result's order, and a one-thread group takes no slot. E.g. with 14 groups, 12 of
				// them with two or more threads, the first 10 of those 12 are kept. size() is
				// reached only when count > 1, so getThreads() is not null there.
				if (count(group.getThreads()) > 1 && repeatingStackTraces.size() < MAX_GROUPS) {
					// String.valueOf writes the text "null" for a group without a stack trace.
					repeatingStackTraces.add(new ThreadsStackTrace(group.getThreads().size(), names(group.getThreads()),
							String.valueOf(group.getStackTrace())));
				}
			}
		}
		report.setRepeatingStackTraces(repeatingStackTraces);

		List<ThreadsMethod> mostUsedMethods = new ArrayList<ThreadsMethod>();
		if (result.getSameMethodThreads() != null) {
			for (SameTypeThreads group : result.getSameMethodThreads()) {
				// Same two-thread minimum and MAX_GROUPS cap as the repeating stack traces; here
				// the group's type is the method.
				if (count(group.getThreads()) > 1 && mostUsedMethods.size() < MAX_GROUPS) {
					mostUsedMethods.add(new ThreadsMethod(group.getThreads().size(), names(group.getThreads()), group.getType()));
				}
			}
		}
		report.setMostUsedMethods(mostUsedMethods);

		List<ThreadsLength> stackLengths = new ArrayList<ThreadsLength>();
		if (result.getLengthyThreads() != null) {
			for (SameTypeThreads group : result.getLengthyThreads()) {
				// Stack length groups are all kept, one-thread groups included.
				stackLengths.add(new ThreadsLength(count(group.getThreads()), names(group.getThreads()), group.getType()));
			}
		}
		report.setStackLength(stackLengths);

		List<ThreadGroup> threadGroups = new ArrayList<ThreadGroup>();
		if (result.getThreadGroups() != null) {
			for (SameTypeThreads group : result.getThreadGroups()) {
				ThreadGroup threadGroup = new ThreadGroup();
				threadGroup.setGroup(group.getType());
				threadGroup.setThreadCount(count(group.getThreads()));
				threadGroup.setThreads(names(group.getThreads()));
				threadGroups.add(threadGroup);
			}
		}
		report.setThreadGroups(threadGroups);

		List<BlockedThreads> blockedBlocker = new ArrayList<BlockedThreads>();
		if (result.getBlockedThreadsMap() != null) {
			// One entry per lock: its id and how many threads are blocked on it. Entries follow
			// the map's iteration order, and the blocking thread itself is not listed.
			for (Map.Entry<Lock, BlockerBlocked> entry : result.getBlockedThreadsMap().entrySet()) {
				blockedBlocker.add(new BlockedThreads(count(entry.getValue().getBlockeds()), entry.getKey().getLockId()));
			}
		}
		report.setBlockedBlocker(blockedBlocker);

		// Resources are listed only when the dump came with top data. A thread is included when it
		// has CPU or memory; either one may be null. Without top data threadResources stays unset
		// rather than empty.
		if (threadDump.isTopStatsPresent() && threadDump.getThreads() != null) {
			List<ThreadResource> threadResources = new ArrayList<ThreadResource>();
			for (FThread thread : threadDump.getThreads()) {
				if (thread.getAvgCPU() != null || thread.getAvgMemory() != null) {
					threadResources.add(new ThreadResource(thread.getSmartName(), thread.uniqueId(), thread.getAvgCPU(), thread.getAvgMemory(),
							String.valueOf(thread.getStackTrace())));
				}
			}
			report.setThreadResources(threadResources);
		}
		return report;
	}

	/**
	 * E.g. a map {"run" -> [t1, t2]} gives one entry with count 2, the names of t1 and t2, and
	 * method "run"; a null map gives null, so the field is omitted.
	 */
	private static List<ThreadsMethod> toThreadsMethods(Map<String, List<FThread>> threadsByMethod) {
		if (threadsByMethod == null) {
			return null;
		}
		List<ThreadsMethod> threadsMethods = new ArrayList<ThreadsMethod>();
		for (Map.Entry<String, List<FThread>> entry : threadsByMethod.entrySet()) {
			threadsMethods.add(new ThreadsMethod(count(entry.getValue()), names(entry.getValue()), entry.getKey()));
		}
		return threadsMethods;
	}

	/**
	 * Smart names in list order, duplicates kept; a null list gives an empty list, so the answer
	 * shows [] rather than nothing.
	 */
	private static List<String> names(List<FThread> threads) {
		List<String> names = new ArrayList<String>();
		if (threads != null) {
			for (FThread thread : threads) {
				names.add(thread.getSmartName());
			}
		}
		return names;
	}

	private static int count(List<?> list) {
		return list != null ? list.size() : 0;
	}
}
