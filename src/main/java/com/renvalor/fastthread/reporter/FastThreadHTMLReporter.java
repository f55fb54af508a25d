/*
 * Builds the report for a single dump. toReportContent looks up the dump's AnalysisResult in the
 * session, builds or reuses the PatternsHTMLBuilder cached on it, then assembles the header,
 * problems, thread groups, priorities, heap and one section per pattern through toSectionContent.
 * The public section methods take the dump id and a ProblemPrinter, read the result through
 * getResult, and return their section's HTML; they log failures and return empty content instead
 * of throwing. report runs the same path outside a web request by placing the result in a mock
 * session as dump 1, and the static helpers format counts, percentages and chart data.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.fastthread.util.ThreadUtilFinalize;
import com.renvalor.framework.tree.DepthFirstBranchTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The single-dump report: one section per pattern. The analysis results are read from the session
 * attribute "fastThreadAnalysisResult" + dump id (ids start at 1); each section records the problems
 * it finds in the ProblemPrinter it is given, through PCDescriptionFactory.
 */
public class FastThreadHTMLReporter implements FastThreadReporter {
	private final static Logger s_logger = LogManager.getLogger(FastThreadHTMLReporter.class);

	/** Session attribute prefix of a dump's AnalysisResult; the dump id (1, 2, ...) follows. */
	public static final String ANALYSIS_RESULT = "fastThreadAnalysisResult";
	public static final String SPACE = "&nbsp;";
	/** Shown when the session holds no report, e.g. after it expired. */
	public static final String NO_REPORT = "No thread dump report in this session. Please open the report's link again.";
	/** Most rows a section's table shows. */
	public static final int MAX_DISPLAY_COUNT = 10;

	/**
	 * Where getResult looks up the dumps; it is null after the no-argument constructor, and then
	 * every lookup gives null.
	 */
	private HttpSession session;

	public FastThreadHTMLReporter() {
	}

	public FastThreadHTMLReporter(HttpSession session) {
		this.session = session;
	}

	/**
	 * The whole report of one dump as an HTML page, named after the dump's file.
	 */
	@Override
	public String report(AnalysisResult result) {
		// A null result gives a null name, which escapeHtml turns into an empty title.
		return report(result, result != null ? result.getOriginalFileName() : null);
	}

	/**
	 * The whole report of one dump as an HTML page titled reportName. Built outside any web request
	 * (command line), through a session of its own.
	 */
	@Override
	public String report(AnalysisResult result, String reportName) {
		MockHttpSession ownSession = new MockHttpSession();
		// The result is stored as dump 1 so that toReportContent(1, ...) on the new reporter finds
		// it; a new reporter is used because this instance's session may be null or may hold other
		// dumps.
		ownSession.setAttribute(ANALYSIS_RESULT + 1, result);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(ownSession);
		// The title is escaped once and used both in the head and as the heading.
		String title = Beautician.escapeHtml(reportName);
		return new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>").append(title)
				.append("</h1>").append(new FastThreadHTMLReporter(ownSession).toReportContent(1, request))
				.append("</body></html>").toString();
	}

	public AnalysisResult getResult(int dumpId) {
		return getResult(session, dumpId);
	}

	/**
	 * @return the analysis of dump dumpId kept in the session, or null.
	 */
	public static AnalysisResult getResult(HttpSession session, int dumpId) {
		if (session == null) {
			return null;
		}
		// A missing attribute gives null, which toReportContent turns into NO_REPORT.
		return (AnalysisResult) session.getAttribute(ANALYSIS_RESULT + dumpId);
	}

	/**
	 * The report body of dump dumpId: file, time and JVM, the problems found, the thread groups,
	 * priorities and heap, then every pattern's section, those with problems first. Builds the sections
	 * when they were not built yet.
	 */
	public String toReportContent(int dumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(dumpId);
		if (result == null) {
			return NO_REPORT;
		}
		try {
			PatternsHTMLBuilder content = result.getHtmlContent();
			// The sections are built once and cached on the result, so reloading the page reuses
			// them and their ProblemPrinter.
			if (content == null) {
				content = new PatternsHTMLBuilder();
				content.buildContent(session, dumpId, request);
				result.setHtmlContent(content);
			}
			StringBuilder html = new StringBuilder("<p>").append(MiscHTMLBuilder.fileName(result)).append("<br/>")
					.append(MiscHTMLBuilder.timeStamp(result)).append("<br/>").append(MiscHTMLBuilder.jvmInfo(result)).append("</p>");
			html.append("<h2>Problems</h2>").append(toProblemsContent(content.pc));
			html.append("<h2>Thread groups</h2><table>").append(ThreadGroupHTMLBuilder.toThreadGroupContent(result, dumpId, request))
					.append("</table>");
			if (ThreadPriorityHTMLBuilder.priorityExist(result)) {
				html.append("<h2>Thread priorities</h2>").append(ThreadPriorityHTMLBuilder.toPriorityContent(result));
			}
			// Heap stats are read only when the dump has a thread dump, so the getHeapStats call
			// never runs on null.
			if (result.getThreadDump() != null && HeapStatsHTMLBuilder.isHeapInfoAvailable(result.getThreadDump().getHeapStats())) {
				html.append("<h2>Heap</h2>").append(HeapStatsHTMLBuilder.toHeapStatsContent(result.getThreadDump().getHeapStats()));
			}
			for (Pattern pattern : new DisplayOrderBuilder().build(result)) {
				html.append("<h2>").append(pattern).append("</h2>").append(toSectionContent(result, content, pattern));
			}
			return html.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build the report of dump " + dumpId + ": " + ExceptionUtil.getDetails(e));
			return "Failed to build the report.";
		}
	}

	/**
	 * The header text of each problem and warning in the printer, one per line; a note when
	 * there is none.
	 */
	public static String toProblemsContent(ProblemPrinter pc) {
		StringBuilder html = new StringBuilder();
		// Problems come before warnings, each map in its own iteration order, and descriptions are
		// appended without escaping. List.of rejects null elements, so both maps must be non-null.
		for (Map<Pattern.Effect, List<ProblemCountDescription>> map : List.of(pc.getProblemCountMap(), pc.getWarningCountMap())) {
			for (List<ProblemCountDescription> descriptions : map.values()) {
				for (ProblemCountDescription description : descriptions) {
					html.append("<p>").append(description.getHeaderDescription()).append("</p>");
				}
			}
		}
		return html.length() > 0 ? html.toString() : "<p>No problems detected.</p>";
	}

	private String toSectionContent(AnalysisResult result, PatternsHTMLBuilder content, Pattern pattern) {
		switch (pattern) {
			// Portfolio and call tree are built straight from the result; the other sections come
			// from the cached builder, and String.valueOf turns its StringBuilder fields into
			// text. Patterns not listed give an empty section.
			case PORTFOLIO: return toThreadStatesContent(result.getThreadStates());
			case EXECUTION_STATS: return String.valueOf(content.executionStatsLOCContent);
			case CALL_TREE: return CallTreeHTMLBuilder.toCallTreeContent(result.getCallTreeTopDown());
			case RSI: return String.valueOf(content.rsiContent);
			case ALL_ROADS_TO_ROME: return String.valueOf(content.topMethodsContent);
			case ATHLETE: return String.valueOf(content.athleteContent);
			case TRAFFIC_JAM: return toMapContent(content.trafficJamContent);
			case SEVERAL_SCAVENGERS: return String.valueOf(content.scavengerContent);
			case LENGTHY_THREADS: return String.valueOf(content.lengthyContent);
			case CIRCULAR_DEADLOCK: return String.valueOf(content.circularDeadlockContent);
			case DEADLOCK: return String.valueOf(content.deadlockContent);
			case LEPRECHAUN_TRAP: return toMapContent(content.leprechaunTrapContent);
			case NOMAD_FINALIZER: return String.valueOf(content.nomadContent);
			case WEBLOGIC_STUCK_THREADS: return String.valueOf(content.weblogicThreadStatesContent);
			case TOP_DATA: return String.valueOf(content.resourceConsumptionContent);
			case EXCEPTION: return String.valueOf(content.exceptionContent);
			default: return "";
		}
	}

	/** Each key (a problem's text) followed by its lines. */
	private static String toMapContent(Map<String, List<String>> map) {
		StringBuilder html = new StringBuilder();
		// Keys and lines are appended without escaping because they are already HTML; for example,
		// each line from toBranches already ends in a line break.
		if (map == null || map.isEmpty()) {
			return "No problem.";
		}
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			html.append("<p>").append(entry.getKey()).append("</p><p>");
			for (String line : entry.getValue()) {
				html.append(line);
			}
			html.append("</p>");
		}
		return html.toString();
	}

	private static String toThreadStatesContent(List<SameTypeThreads> threadStates) {
		if (threadStates == null || threadStates.isEmpty()) {
			return "No threads.";
		}
		StringBuilder html = new StringBuilder("<table><tr><th>State</th><th>Threads</th></tr>");
		for (SameTypeThreads state : threadStates) {
			html.append("<tr><td>").append(Beautician.escapeHtml(state.getType())).append("</td><td>").append(count(state.getThreads()))
					.append("</td></tr>");
		}
		return html.append("</table>").toString();
	}

	/**
	 * CPU and memory use per thread (top data sent with the dump); empty without top data.
	 */
	public StringBuilder buildResourceConsumptionContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			// A null table from the builder becomes an empty section.
			StringBuilder content = ThreadResourcesConsumptionHTMLBuilder.toTableContent(getResult(id), id, pc, request);
			return content != null ? content : new StringBuilder();
		} catch (Exception e) {
			s_logger.error("Failed to build buildResourceConsumptionContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * All roads lead to Rome: the methods most threads are executing, with their thread counts.
	 */
	public StringBuilder toTopMethodsContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			// A minimum of 2 keeps only methods shared by at least two threads; a missing result
			// throws inside the try and yields an empty section.
			return toSameTypeTable(getResult(id).getSameMethodThreads(), "Method", 2);
		} catch (Exception e) {
			s_logger.error("Failed to build toTopMethodsContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Each cycle of threads waiting for each other's locks; records one problem per cycle.
	 */
	public StringBuilder toCircularDeadLocksContent(List<List<FThread>> circularDeadLocks, int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (circularDeadLocks == null || circularDeadLocks.isEmpty()) {
				return new StringBuilder("No circular deadlock.");
			}
			StringBuilder html = new StringBuilder();
			for (List<FThread> cycle : circularDeadLocks) {
				// The problem counts distinct threads: a cycle listed as [A, B, A] shows three
				// names but reports 2.
				html.append("<p>").append(pc.addProblemCount(PCDescriptionFactory.buildCircularDeadLockDesc(new LinkedHashSet<FThread>(cycle).size(), pc)))
						.append(newLine());
				for (int i = 0; i < cycle.size(); i++) {
					// Escaped names are chained in list order, with an arrow between neighbours.
					html.append(i > 0 ? " &lt;--- " : "").append(Beautician.escapeHtml(cycle.get(i).getSmartName()));
				}
				html.append("</p>");
			}
			return html;
		} catch (Exception e) {
			s_logger.error("Failed to build toCircularDeadLocksContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * The deadlocked pairs with their stack traces; records one problem for all of them.
	 */
	public StringBuilder toDeadLocksContent(List<BlockerBlocked> deadLocks, int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (deadLocks == null || deadLocks.isEmpty()) {
				return new StringBuilder("No deadlock.");
			}
			// The LinkedHashSet keeps first-seen order and lists each thread once, and the problem
			// reports this distinct count; pairs A blocks B and B blocks A give two rows and a
			// count of 2.
			Set<FThread> threads = new LinkedHashSet<FThread>();
			for (BlockerBlocked deadLock : deadLocks) {
				threads.add(deadLock.getBlocker());
				if (deadLock.getBlockeds() != null) {
					threads.addAll(deadLock.getBlockeds());
				}
			}
			StringBuilder html = new StringBuilder("<p>")
					.append(pc.addProblemCount(PCDescriptionFactory.buildDeadLockDesc(threads.size(), pc))).append("</p>");
			html.append("<table><tr><th>Thread</th><th>Stack trace</th></tr>");
			for (FThread thread : threads) {
				html.append("<tr><td>").append(Beautician.escapeHtml(thread.getSmartName())).append("</td><td>")
						.append(Beautician.shortVersion(thread.getStackTrace())).append("</td></tr>");
			}
			return html.append("</table>");
		} catch (Exception e) {
			s_logger.error("Failed to build toDeadLocksContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Leprechaun trap: the finalizer thread blocked by other threads. The key is the problem text,
	 * the values the chains of threads from each blocker down to the finalizer. Empty when the
	 * finalizer is not blocked.
	 */
	public Map<String, List<String>> toLeprechaunTrapContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new LinkedHashMap<String, List<String>>();
		try {
			List<Node<FThread>> rootNodes = getResult(id).getBlockedFinalizerRootNodes();
			if (rootNodes == null || rootNodes.isEmpty()) {
				return content;
			}
			// One problem covers all blockers; the count passed is the number of root nodes.
			String problem = pc.addProblemCount(PCDescriptionFactory.buildLeprechaunTrapDesc(rootNodes.size(), pc));
			content.put(problem, toBranches(rootNodes));
		} catch (Exception e) {
			// On failure, the map is returned as filled so far.
			s_logger.error("Failed to build toLeprechaunTrapContent: " + ExceptionUtil.getDetails(e));
		}
		return content;
	}

	/**
	 * Nomad finalizer: the finalizer thread running an application's finalize(). Not reported when
	 * the leprechaun trap section already reported the finalizer as blocked.
	 */
	public StringBuilder toNoMadContent(int id, Map<String, List<String>> leprechaunTrapContent, ProblemPrinter pc, HttpServletRequest request) {
		try {
			FThread finalizer = getResult(id).getNomadFinalizer();
			// A finalizer already reported by the leprechaun trap section is not reported again,
			// so that section must be built first and its map passed in here.
			if (finalizer == null || (leprechaunTrapContent != null && !leprechaunTrapContent.isEmpty())) {
				return new StringBuilder("No problem.");
			}
			return new StringBuilder("<p>")
					.append(pc.addProblemCount(PCDescriptionFactory.buildNomadFinalizerDesc(ThreadUtilFinalize.getFinalizeClass(finalizer), pc)))
					.append(newLine()).append(Beautician.shortVersion(finalizer.getStackTrace())).append("</p>");
		} catch (Exception e) {
			s_logger.error("Failed to build toNoMadContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Athlete: the application threads really running (RUNNABLE and not waiting on I/O), by method.
	 */
	public StringBuilder toAthleteContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			AnalysisResult result = getResult(id);
			// The count of really running threads comes first, then the CPU-consuming methods that
			// have at least one thread.
			StringBuilder html = new StringBuilder("<p>").append(count(result.getRealRunnableAppThreads()))
					.append(" application threads are really running.</p>");
			return html.append(toSameTypeTable(result.getCPUConsumingMethods(), "Method", 1));
		} catch (Exception e) {
			s_logger.error("Failed to build toAthleteContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Repetitive strain injury: threads with the very same stack trace, biggest groups first.
	 */
	public StringBuilder toRepeatingStackTraceContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			List<RepeatingStackTraceThreads> groups = getResult(id).getSameStackTraceObjects();
			StringBuilder html = new StringBuilder("<table><tr><th>Threads</th><th>Stack trace</th></tr>");
			int rows = 0;
			if (groups != null) {
				for (RepeatingStackTraceThreads group : groups) {
					// Groups of one thread, or with no stack lines, are not repetitions; they are
					// skipped before rows are counted.
					if (count(group.getThreads()) < 2 || group.getStackTrace() == null || group.getStackTrace().size() == 0) {
						continue;
					}
					// rows counts the rows shown: the eleventh qualifying group finds rows at 10
					// and stops the loop, so at most MAX_DISPLAY_COUNT rows appear.
					if (rows++ >= MAX_DISPLAY_COUNT) {
						break;
					}
					html.append("<tr><td>").append(count(group.getThreads())).append(" threads</td><td>")
							.append(Beautician.shortVersion(group.getStackTrace())).append("</td></tr>");
				}
			}
			return rows == 0 ? new StringBuilder("No threads share a stack trace.") : html.append("</table>");
		} catch (Exception e) {
			s_logger.error("Failed to build toRepeatingStackTraceContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Several scavengers: the GC threads, counted by type.
	 */
	public StringBuilder toGCThreadsContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			AnalysisResult result = getResult(id);
			StringBuilder html = new StringBuilder("<p>").append(count(result.getGCThreads())).append(" GC threads.</p>");
			Map<GCThreadType, AtomicInteger> typeCount = result.getGcThreadTypeCount();
			if (typeCount != null && !typeCount.isEmpty()) {
				html.append("<table><tr><th>GC thread type</th><th>Threads</th></tr>");
				for (Map.Entry<GCThreadType, AtomicInteger> entry : typeCount.entrySet()) {
					// The AtomicInteger is appended as its current value.
					html.append("<tr><td>").append(entry.getKey().getDisplayText()).append("</td><td>").append(entry.getValue())
							.append("</td></tr>");
				}
				html.append("</table>");
			}
			return html;
		} catch (Exception e) {
			s_logger.error("Failed to build toGCThreadsContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Traffic jam: each thread that blocks others, directly or through other threads. The key is
	 * the problem text (one problem per blocking thread), the values the link to its tree of
	 * blocked threads (/transitive-blocks by node id) and the chains of threads it blocks.
	 */
	public Map<String, List<String>> buildTransitiveNodes(int id, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new LinkedHashMap<String, List<String>>();
		try {
			List<Node<FThread>> rootNodes = getResult(id).getTransitiveLocks();
			if (rootNodes == null) {
				return content;
			}
			for (Node<FThread> rootNode : rootNodes) {
				// The nodeCount result minus one is taken as the number of blocked threads; a root
				// where this is below 1 raises no problem and gets no entry.
				int blockedCount = ThreadUtil.nodeCount(rootNode).el0 - 1;
				if (blockedCount < 1) {
					continue;
				}
				String problem = pc.addProblemCount(PCDescriptionFactory.buildTrafficJamDesc(rootNode.getEntity(), blockedCount, pc));
				List<Node<FThread>> root = new ArrayList<Node<FThread>>();
				root.add(rootNode);
				// toBranches returns a new ArrayList, so the link can be inserted at index 0,
				// ahead of the chains.
				List<String> lines = toBranches(root);
				// The dump id and node id let the transitive-blocks page find this tree; whatever
				// ReportURL.ycParam derives from the request is appended after them.
				lines.add(0, "<a href=\"transitive-blocks?dumpId=" + id + "&nId=" + rootNode.getId() + ReportURL.ycParam(request)
						+ "\" target=\"_blank\"><u>See the threads it blocks.</u></a>" + newLine());
				content.put(problem, lines);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build buildTransitiveNodes: " + ExceptionUtil.getDetails(e));
		}
		return content;
	}

	/**
	 * Threads by stack length; records a problem for stacks longer than 400 lines.
	 */
	public StringBuilder buildLengthyContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			// The id is passed as text because that is the type LengthyHTMLBuilder takes.
			StringBuilder content = LengthyHTMLBuilder.toLengthyThreadsContent(getResult(id).getLengthyThreads(), String.valueOf(id), pc, request);
			return content != null ? content : new StringBuilder();
		} catch (Exception e) {
			s_logger.error("Failed to build buildLengthyContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * WebLogic thread states (from the thread names); records a problem for STUCK threads.
	 */
	public StringBuilder toWeblogicThreadStatesContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		try {
			List<SameTypeThreads> states = getResult(id).getWeblogicThreadStates();
			if (states == null || states.isEmpty()) {
				return new StringBuilder("No WebLogic threads.");
			}
			StringBuilder html = new StringBuilder();
			for (SameTypeThreads state : states) {
				// The group type is compared with the text of the STUCK constant; each STUCK group
				// records its own problem before the table of all states.
				if (WeblogicThreadState.STUCK.toString().equals(state.getType())) {
					html.append("<p>").append(pc.addProblemCount(PCDescriptionFactory.buildWeblogicStuckDesc(count(state.getThreads()), pc)))
							.append("</p>");
				}
			}
			return html.append(toSameTypeTable(states, "WebLogic state", 1));
		} catch (Exception e) {
			s_logger.error("Failed to build toWeblogicThreadStatesContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Threads throwing exceptions, one problem each.
	 */
	public StringBuilder toExceptionContent(int id, ProblemPrinter pc, HttpServletRequest request) {
		// Failures here are not caught, so they reach the caller.
		return ExceptionHTMLBuilder.toProblemContent(getResult(id), id, pc, request);
	}

	/** Table of group name and thread count, biggest first, for groups of at least minThreads. */
	private static StringBuilder toSameTypeTable(List<SameTypeThreads> groups, String header, int minThreads) {
		StringBuilder html = new StringBuilder("<table><tr><th>Threads</th><th>").append(header).append("</th></tr>");
		int rows = 0;
		if (groups != null) {
			for (SameTypeThreads group : groups) {
				// Groups are shown in the list's own order; groups under minThreads are skipped
				// and do not use up a row.
				if (count(group.getThreads()) < minThreads) {
					continue;
				}
				// Rows are capped at MAX_DISPLAY_COUNT: the group after the tenth shown one breaks
				// the loop.
				if (rows++ >= MAX_DISPLAY_COUNT) {
					break;
				}
				html.append("<tr><td>").append(count(group.getThreads())).append(" threads</td><td>")
						.append(Beautician.escapeHtml(group.getType())).append("</td></tr>");
			}
		}
		// When every group was skipped, the table is replaced by a text.
		return rows == 0 ? new StringBuilder("No threads.") : html.append("</table>");
	}

	/** Each root-to-leaf chain of the trees as a line "a &lt;--- b &lt;--- c". */
	private static List<String> toBranches(List<Node<FThread>> rootNodes) {
		// One traverser collects the branches of all the trees, so lines come out tree by tree, in
		// root order.
		DepthFirstBranchTraverser<FThread> traverser = new DepthFirstBranchTraverser<FThread>();
		for (Node<FThread> rootNode : rootNodes) {
			traverser.traverse(rootNode);
		}
		List<String> lines = new ArrayList<String>();
		for (List<FThread> branch : traverser.getBranches()) {
			StringBuilder line = new StringBuilder();
			for (FThread thread : branch) {
				line.append(line.length() > 0 ? " &lt;--- " : "").append(Beautician.escapeHtml(thread.getSmartName()));
			}
			// Each line ends with a line break, so lines appended one after another stay separate.
			lines.add(line.append(newLine()).toString());
		}
		return lines;
	}

	private static int count(List<?> list) {
		return list != null ? list.size() : 0;
	}

	public static String newLine() {
		return "<br/>";
	}

	/**
	 * How many rows of size a table shows: all of them, up to MAX_DISPLAY_COUNT.
	 */
	public static float getDisplayCount(int size) {
		// Example: 25 rows give 10.0 and 4 rows give 4.0; the result is returned as a float.
		return Math.min(size, MAX_DISPLAY_COUNT);
	}

	/**
	 * @return part as a whole percentage of total, rounded; 0 when total is 0 or less.
	 */
	public static int getPercentage(long part, long total) {
		if (total <= 0) {
			return 0;
		}
		// Rounds half up: 1 of 8 is 12.5 and gives 13, and 1 of 3 gives 33.
		return (int) Math.round(part * 100.0 / total);
	}

	/**
	 * @return count as a percentage of total with two decimals, e.g. 1 of 3 gives 33.33; 0 when
	 *         total is 0 or less.
	 */
	public static float getPercentageFloat(int count, int total) {
		if (total <= 0) {
			return 0;
		}
		// Scales to hundredths of a percent, rounds, then divides back: 2 of 3 gives
		// round(6666.67) = 6667, so 66.67.
		return Math.round(count * 10000f / total) / 100f;
	}

	/**
	 * @return the number of threads in all the groups.
	 */
	public static int getTotalThreadsCount(List<SameTypeThreads> groups) {
		int total = 0;
		if (groups != null) {
			for (SameTypeThreads group : groups) {
				total += count(group.getThreads());
			}
		}
		return total;
	}

	/**
	 * CanvasJS data points of the thread states, "{ y: 3, label: "RUNNABLE"},..." in list order:
	 * y is the thread count when isCount is true, else the percentage of all threads.
	 */
	public static String threadStatesJSON(List<SameTypeThreads> threadStates, Boolean isCount) {
		StringBuilder json = new StringBuilder();
		if (threadStates == null) {
			return json.toString();
		}
		// Percentages are taken of the threads in all listed states; states with 3 and 1 threads
		// give 75.0 and 25.0.
		int total = getTotalThreadsCount(threadStates);
		for (SameTypeThreads state : threadStates) {
			int size = count(state.getThreads());
			// A null isCount counts as false and gives percentages.
			String y = Boolean.TRUE.equals(isCount) ? String.valueOf(size) : String.valueOf(getPercentageFloat(size, total));
			// Every point ends in a comma, including the last one.
			json.append("{ y: ").append(y).append(", label: \"").append(toThreadState(state.getType())).append("\"},");
		}
		return json.toString();
	}

	/**
	 * The CanvasJS colour set "colorset-portfolio": each state's colour, in list order, so the
	 * chart of threadStatesJSON paints each state in its own colour.
	 */
	public static String threadStatesColorset(List<SameTypeThreads> threadStates) {
		StringBuilder colors = new StringBuilder();
		if (threadStates != null) {
			for (SameTypeThreads state : threadStates) {
				// Colours follow the same list order and the same type-to-state mapping as
				// threadStatesJSON, so the nth colour belongs to the nth data point.
				colors.append(colors.length() > 0 ? "," : "").append('"').append(toThreadState(state.getType()).getBgColor()).append('"');
			}
		}
		return "CanvasJS.addColorSet(\"colorset-portfolio\", [" + colors + "]);";
	}

	private static ThreadState toThreadState(String type) {
		try {
			// valueOf throws for a name that is not an enum constant, including null; fromString
			// is tried next, and UNABLE_DETERMINE is the last resort.
			return ThreadState.valueOf(type);
		} catch (Exception e) {
			ThreadState state = ThreadState.fromString(type);
			return state != null ? state : ThreadState.UNABLE_DETERMINE;
		}
	}
}
