/*
 * Builds the HTML of the report that compares several dumps. toReportContent produces the page
 * body: it builds, or reuses, the PatternsComparativeHTMLBuilder cached on the
 * MultiDumpAnalysisResult, links each dump's own report, lists the problems, then fills one
 * section per pattern through toSectionContent. toAdditivesContent produces the additives section
 * and records its problem in the given ProblemPrinter. Both methods log failures and return empty
 * or fallback text instead of throwing.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The comparative report of several dumps: its page body and its additives section.
 */
public class BaseFastThreadComparativeReporter {
	private final static Logger s_logger = LogManager.getLogger(BaseFastThreadComparativeReporter.class);

	/**
	 * Additives: per lock, the threads that got blocked on it from one dump to the next, with the
	 * thread holding it. Records one problem for all of them.
	 */
	public StringBuilder toAdditivesContent(Map<Lock, BlockerBlocked> newlyBlockedThreads, ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (newlyBlockedThreads == null || newlyBlockedThreads.isEmpty()) {
				// With no newly blocked threads, the shared NO_THREADS text is returned and no
				// problem is recorded.
				return new StringBuilder(SameStateThreadsHTMLBuilder.NO_THREADS);
			}
			// count sums the blocked threads over all locks, and the single problem description
			// reports that total; two locks with 2 and 3 newly blocked threads give 5.
			int count = 0;
			StringBuilder rows = new StringBuilder();
			for (Map.Entry<Lock, BlockerBlocked> entry : newlyBlockedThreads.entrySet()) {
				BlockerBlocked blockerBlocked = entry.getValue();
				List<FThread> blockeds = blockerBlocked.getBlockeds();
				StringBuilder names = new StringBuilder();
				if (blockeds != null) {
					count += blockeds.size();
					for (FThread blocked : blockeds) {
						// Names are joined by ", " with no leading separator, and each name is
						// escaped before it enters the HTML.
						names.append(names.length() > 0 ? ", " : "").append(Beautician.escapeHtml(blocked.getSmartName()));
					}
				}
				// A lock without a blocker gets an empty Held by cell.
				rows.append("<tr><td>").append(Beautician.escapeHtml(entry.getKey().getLockId())).append("</td><td>")
						.append(Beautician.escapeHtml(blockerBlocked.getBlocker() != null ? blockerBlocked.getBlocker().getSmartName() : ""))
						.append("</td><td>").append(names).append("</td></tr>");
			}
			// The problem is recorded only after all rows are built, so an exception while
			// building them records nothing.
			return new StringBuilder("<p>").append(pc.addProblemCount(PCDescriptionFactory.buildAdditivesDesc(count, pc)))
					.append("</p><table><tr><th>Lock</th><th>Held by</th><th>Newly blocked threads</th></tr>").append(rows).append("</table>");
		} catch (Exception e) {
			s_logger.error("Failed to build toAdditivesContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * The comparative report body: a link to each dump's report, the problems found across the
	 * dumps, every comparative pattern's section (those with problems first) and the thread groups
	 * of each dump. Builds the sections when they were not built yet.
	 */
	public String toReportContent(MultiDumpAnalysisResult mResult, HttpServletRequest request) {
		if (mResult == null) {
			return "No thread dump report in this session. Please open the report's link again.";
		}
		try {
			PatternsComparativeHTMLBuilder content = mResult.getComparativeHtmlContent();
			// The sections are built once and cached on the result, so later requests for the same
			// MultiDumpAnalysisResult reuse them and their ProblemPrinter.
			if (content == null) {
				content = new PatternsComparativeHTMLBuilder();
				content.buildContent(mResult, request);
				mResult.setComparativeHtmlContent(content);
			}
			StringBuilder html = new StringBuilder("<p>");
			// Links are numbered from 1 in list order, matching the 1-based dump ids of the
			// single-dump report.
			int dumpId = 1;
			for (AnalysisResult result : mResult.getAnalysisResults()) {
				html.append("<a href=\"ft-thread-report.jsp?dumpId=").append(dumpId).append("\">Dump ").append(dumpId).append("</a> ")
						.append(MiscHTMLBuilder.timeStamp(result)).append("<br/>");
				dumpId++;
			}
			html.append("</p><h2>Problems</h2>").append(FastThreadHTMLReporter.toProblemsContent(content.pc));
			for (Pattern pattern : new DisplayOrderBuilder().build(mResult)) {
				html.append("<h2>").append(pattern).append("</h2>").append(toSectionContent(content, pattern));
			}
			String threadGroups = ThreadGroupHTMLBuilder.toThreadGroupContentModel(mResult, request);
			if (!threadGroups.isEmpty()) {
				// the model leaves its table open
				html.append("<h2>Thread groups</h2>").append(threadGroups).append("</table>");
			}
			return html.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build the comparative report: " + ExceptionUtil.getDetails(e));
			return "Failed to build the report.";
		}
	}

	/**
	 * A pattern without a comparative section gets an empty section.
	 */
	private static String toSectionContent(PatternsComparativeHTMLBuilder content, Pattern pattern) {
		switch (pattern) {
			// The thread mill section is the fire part followed by the mill part.
			case THREAD_MILL: return content.threadMillFireContent + content.threadMillContent;
			case CONTINUED_WAITING: return content.continuedWaitingContent;
			case CONTINUED_TIMED_WAITING: return content.continuedTimedWaitingContent;
			case ATHEROSCLEROSIS: return content.atherosclerosisContent;
			// additivesContent is a StringBuilder, so String.valueOf turns it into text here.
			case ADDITIVES: return String.valueOf(content.additivesContent);
			default: return "";
		}
	}
}
