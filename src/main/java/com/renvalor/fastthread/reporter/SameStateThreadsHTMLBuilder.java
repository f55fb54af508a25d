/*
 * Renders the comparative-report sections for threads that stayed in one state in the same method
 * across every dump, from maps of method to threads. Alarm methods count the threads across all
 * methods, record a problem through PCDescriptionFactory and ProblemPrinter.addProblemCount, and
 * return the recorded text in a paragraph. Table methods share toTable, which sorts methods by
 * thread count. Every public path catches its own exceptions and logs them, returning an empty
 * string, so a failing section yields no content instead of an exception to the caller.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sections of the comparative report about threads that stayed in one state, in the same code, in
 * every dump. The maps come from the comparators: current method to the threads (as seen in the
 * first dump) that stayed in it.
 */
public class SameStateThreadsHTMLBuilder {
	private final static Logger s_logger = LogManager.getLogger(SameStateThreadsHTMLBuilder.class);

	/**
	 * Returned in place of a table when the map holds no threads at all, and also by the
	 * atherosclerosis section when nothing stayed blocked.
	 */
	public static final String NO_THREADS = "No threads.";

	/**
	 * Thread mill alarm: records the problem of the threads that kept running the same code; empty
	 * when there are none.
	 */
	public static String toThreadMillFireContent(Map<String, List<FThread>> loopingThreads, ProblemPrinter pc, HttpServletRequest request) {
		// Any failure, including a null map value or an error while recording, is logged and the
		// alarm is left out of the page.
		try {
			// Counts threads, not methods: {m1: [t1, t2], m2: [t3]} gives 3.
			int count = threadCount(loopingThreads);
			if (count == 0) {
				// The alarm returns an empty string when there are no threads, unlike the table
				// sections, which show NO_THREADS.
				return "";
			}
			// The problem is recorded only here, after a nonzero count. The string addProblemCount
			// returns is what appears in the paragraph.
			return "<p>" + pc.addProblemCount(PCDescriptionFactory.buildThreadMillDesc(count, pc)) + "</p>";
		} catch (Exception e) {
			s_logger.error("Failed to build toThreadMillFireContent: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Thread mill: the methods threads kept running in every dump, with those threads.
	 */
	public static String toThreadMillContent(Map<String, List<FThread>> loopingThreads, ProblemPrinter pc, HttpServletRequest request) {
		return toTable(loopingThreads);
	}

	/**
	 * The methods threads kept WAITING in, in every dump.
	 */
	public static String toContinuedWaitingContent(Map<String, List<FThread>> waitingThreads, ProblemPrinter pc, HttpServletRequest request) {
		return toTable(waitingThreads);
	}

	/**
	 * The methods threads kept TIMED_WAITING in, in every dump.
	 */
	public static String toContinuedTimedWaitingContent(Map<String, List<FThread>> timedWaitingThreads, ProblemPrinter pc, HttpServletRequest request) {
		return toTable(timedWaitingThreads);
	}

	/**
	 * Atherosclerosis: the threads that stayed BLOCKED in the same code in every dump; records the
	 * problem when there are any.
	 */
	public static String toAtherosclerosisContent(MultiDumpAnalysisResult multiDumpAnalysisResult, ProblemPrinter pc, HttpServletRequest request) {
		try {
			// A null result object throws here and is caught below, giving an empty section.
			Map<String, List<FThread>> blockedThreads = multiDumpAnalysisResult.getBlockedThreads();
			int count = threadCount(blockedThreads);
			if (count == 0) {
				return NO_THREADS;
			}
			// The problem is recorded before the table is built, so it stays recorded even if the
			// table fails and toTable returns "".
			return "<p>" + pc.addProblemCount(PCDescriptionFactory.buildAtherosclerosisDesc(count, pc)) + "</p>" + toTable(blockedThreads);
		} catch (Exception e) {
			s_logger.error("Failed to build toAtherosclerosisContent: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	private static int threadCount(Map<String, List<FThread>> threadsByMethod) {
		int count = 0;
		if (threadsByMethod != null) {
			for (List<FThread> threads : threadsByMethod.values()) {
				// Null lists count as 0, so a map of only null or empty lists totals 0.
				count += threads != null ? threads.size() : 0;
			}
		}
		return count;
	}

	/** One row per method, most threads first: thread count, method and thread names. */
	private static String toTable(Map<String, List<FThread>> threadsByMethod) {
		try {
			// This check also stops a null map before entrySet is called below.
			if (threadCount(threadsByMethod) == 0) {
				return NO_THREADS;
			}
			List<Map.Entry<String, List<FThread>>> entries = new ArrayList<Map.Entry<String, List<FThread>>>(threadsByMethod.entrySet());
			// Sorts methods by list size, largest first; sizes 1, 3, 2 come out 3, 2, 1. List.sort
			// is stable, so equal sizes keep the map's order.
			entries.sort((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()));
			StringBuilder html = new StringBuilder("<table><tr><th>Threads</th><th>Method</th><th>Thread names</th></tr>");
			for (Map.Entry<String, List<FThread>> entry : entries) {
				StringBuilder names = new StringBuilder();
				for (FThread thread : entry.getValue()) {
					// The separator is added only once a name is already present, so there is no
					// leading comma.
					names.append(names.length() > 0 ? ", " : "").append(Beautician.escapeHtml(thread.getSmartName()));
				}
				// Method names are escaped like thread names, since signatures can contain '<' and
				// '>'.
				html.append("<tr><td>").append(entry.getValue().size()).append("</td><td>").append(Beautician.escapeHtml(entry.getKey()))
						.append("</td><td>").append(names).append("</td></tr>");
			}
			return html.append("</table>").toString();
		} catch (Exception e) {
			s_logger.error("Failed to build the same state threads table: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
}
