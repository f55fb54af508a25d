package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer of a thread search: one HTML panel per matching thread, with the matched words
 * marked, and the counts of the matches per state, dump and stack size.
 */
public class SearchHTMLReporter {
	private final static Logger s_logger = LogManager.getLogger(SearchHTMLReporter.class);

	/** Panels shown when the page has not asked for a number of them. */
	public static final int PAGE_SIZE = 10;

	private static final char MARK_START = '\u0001';
	private static final char MARK_END = '\u0002';

	/**
	 * One panel per matching thread, dump by dump: its name, ids, state and priority and its stack
	 * trace, the matched words in &lt;mark&gt;. The dump is named only for a search over several
	 * dumps.
	 */
	public static List<String> getAllThreadPanels(SearchResult searchResult, boolean isMulti, HttpServletRequest request) {
		List<String> panels = new ArrayList<String>();
		try {
			for (Map.Entry<Integer, List<FThread>> entry : new TreeMap<Integer, List<FThread>>(searchResult.getMatchingThreads()).entrySet()) {
				for (FThread thread : entry.getValue()) {
					panels.add(toPanel(thread, isMulti ? entry.getKey() : null));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build getAllThreadPanels: " + ExceptionUtil.getDetails(e));
		}
		return panels;
	}

	private static String toPanel(FThread thread, Integer dumpId) {
		List<Match> matches = thread.getMatches();
		StringBuilder html = new StringBuilder("<div class=\"thread-panel\"><p>");
		if (dumpId != null) {
			html.append("Dump ").append(dumpId).append(": ");
		}
		html.append("<b>").append(mark(thread.getSmartName(), matches, MatchType.IDENTITY_NAME)).append("</b>");
		html.append(" tid: ").append(mark(thread.getTId(), matches, MatchType.IDENTITY_ID));
		html.append(" nid: ").append(mark(thread.getNativeId(), matches, MatchType.IDENTITY_NATIVEID));
		if (thread.getNativeIdDecimal() != null) {
			html.append(" (").append(mark(thread.getNativeIdDecimal(), matches, MatchType.IDENTITY_NATIVEID_DECIMAL)).append(")");
		}
		html.append(" state: ").append(mark(thread.getState() != null ? thread.getState().toString() : null, matches, MatchType.STATE));
		html.append(" priority: ").append(mark(thread.getPriority(), matches, MatchType.PRIORITY)).append("</p><p>");
		if (thread.getStackTrace() != null && thread.getStackTrace().getStackLines() != null) {
			for (String line : thread.getStackTrace().getStackLines()) {
				html.append(mark(line, matches, MatchType.STACKTRACE)).append("<br/>");
			}
		}
		return html.append("</p></div>").toString();
	}

	/** The text HTML-escaped, each match of the given type wrapped in &lt;mark&gt;. */
	private static String mark(String text, List<Match> matches, MatchType matchType) {
		if (text == null) {
			return "";
		}
		String marked = text;
		if (matches != null) {
			for (Match match : matches) {
				if (match.getMatchType() != matchType || match.getHighlightRegex() == null) {
					continue;
				}
				Matcher matcher = match.getHighlightRegex().matcher(marked);
				marked = matcher.replaceAll(m -> Matcher.quoteReplacement(MARK_START + m.group() + MARK_END));
			}
		}
		return Beautician.escapeHtml(marked).replace(String.valueOf(MARK_START), "<mark>").replace(String.valueOf(MARK_END), "</mark>");
	}

	/**
	 * The first count panels, in order (the first PAGE_SIZE when count is 0 or less).
	 */
	public static String buildThreadPanel(List<String> panels, int count) {
		int shown = count > 0 ? Math.min(count, panels.size()) : Math.min(PAGE_SIZE, panels.size());
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < shown; i++) {
			html.append(panels.get(i));
		}
		return html.toString();
	}

	/**
	 * How many threads matched in each dump (or in the dump, for a single-dump search).
	 */
	public static String getAllThreadHeaderPanels(SearchResult searchResult, boolean isMulti) {
		StringBuilder html = new StringBuilder("<p>").append(searchResult.getResultCount()).append(" matching threads");
		if (isMulti) {
			for (Map.Entry<Integer, List<FThread>> entry : new TreeMap<Integer, List<FThread>>(searchResult.getMatchingThreads()).entrySet()) {
				html.append("<br/>Dump ").append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" threads");
			}
		}
		return html.append("</p>").toString();
	}

	/**
	 * Chart points [{"label": state, "y": count}, ...], in state order.
	 */
	public static JSONArray threadStatesJSON(Map<ThreadState, AtomicInteger> stateStats) {
		return toJSON(stateStats != null ? new TreeMap<Object, AtomicInteger>(stateStats) : null);
	}

	/**
	 * Chart points [{"label": dump id, "y": count}, ...], in dump order.
	 */
	public static JSONArray dumpStatsJSON(Map<Integer, AtomicInteger> dumpStats) {
		return toJSON(dumpStats != null ? new TreeMap<Object, AtomicInteger>(dumpStats) : null);
	}

	/**
	 * Chart points [{"label": stack size, "y": count}, ...], shortest stacks first.
	 */
	public static JSONArray stackSizeStatsJSON(Map<StackSize, AtomicInteger> stackSizeStats) {
		return toJSON(stackSizeStats != null ? new TreeMap<Object, AtomicInteger>(stackSizeStats) : null);
	}

	private static JSONArray toJSON(Map<Object, AtomicInteger> stats) {
		JSONArray points = new JSONArray();
		if (stats != null) {
			for (Map.Entry<Object, AtomicInteger> entry : stats.entrySet()) {
				points.put(new JSONObject().put("label", String.valueOf(entry.getKey())).put("y", entry.getValue().get()));
			}
		}
		return points;
	}

	/**
	 * The matching threads per state, one line each.
	 */
	public static String buildThreadStatesHTML(SearchResult searchResult) {
		return toLines(new TreeMap<Object, AtomicInteger>(searchResult.getStateStats()));
	}

	/**
	 * The matching threads per stack size, one line each.
	 */
	public static String buildStackLengthHTML(SearchResult searchResult) {
		return toLines(new TreeMap<Object, AtomicInteger>(searchResult.getStackSizeStats()));
	}

	private static String toLines(Map<Object, AtomicInteger> stats) {
		StringBuilder html = new StringBuilder();
		for (Map.Entry<Object, AtomicInteger> entry : stats.entrySet()) {
			html.append(Beautician.escapeHtml(String.valueOf(entry.getKey()))).append(": ").append(entry.getValue().get()).append("<br/>");
		}
		return html.toString();
	}
}
