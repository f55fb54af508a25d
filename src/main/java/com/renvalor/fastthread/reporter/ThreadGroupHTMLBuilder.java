/*
 * Turns thread-group analysis results (threads sharing a type) into HTML table rows, CanvasJS
 * chart scripts and chart data fragments for one dump or for several. For a single dump,
 * threadGroupExist decides whether to show the section, toThreadGroupContent emits one row per
 * multi-thread group, and each row embeds a doughnut chart of thread states built by
 * buildThreadStatesGraph and buildJavaScript. For several dumps, buildThreadGroups merges groups
 * by type into one summary per dump, and toThreadGroupContentModel and threadGroupGraphs both read
 * that map. All methods are static and keep no state; most of them log failures and return empty
 * output instead of throwing.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadGroupSummary;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chart scripts and containers are matched by id: a generated function name and its target div
 * share the same suffix, so both must be built from the same values.
 */
public class ThreadGroupHTMLBuilder {

    /**
     * Used both as the query-parameter name and inside the literal state value of the links to
     * same-state-threads.jsp.
     */
    public static final String THREAD_GROUP = "threadGroup";
	private static final Logger s_logger = LogManager.getLogger(ThreadGroupHTMLBuilder.class);
	/**
	 * toThreadGroupContent checks this before incrementing, so up to MAX_ROWS + 1 rows are
	 * emitted.
	 */
	public static final int MAX_ROWS = 10;
	/**
	 * Checked before incrementing in the chart builders, so up to MAX_GRAPH_ROWS + 1 entries are
	 * produced.
	 */
	public static final int MAX_GRAPH_ROWS = 6;
	public static final String MAIN_COLOR = "#E28E41";

	/**
	 * Returns true only when there are at least two groups and the first group's share of all
	 * threads, as computed by getPercentageFloat, is non-zero; any exception is logged and yields
	 * false.
	 */
	public static boolean threadGroupExist (AnalysisResult result) {
		try {
			List<SameTypeThreads> threadGroups = result.getThreadGroups();
			if (threadGroups == null || threadGroups.size() == 0) {
				return false;
			}
			
			// A single group gives nothing to compare, so the section is suppressed even if that
			// group holds every thread.
			if (threadGroups.size() < 2) {
				return false;
			}
			
			
			int totalSize = FastThreadHTMLReporter.getTotalThreadsCount(threadGroups);
			// Only the first group is tested, because the callers list groups in the order
			// getThreadGroups returns them.
			float percent = FastThreadHTMLReporter.getPercentageFloat(threadGroups.get(0).getThreads().size(), totalSize);
			if (percent == 0) {
				return false;
			}
			
			return true;

		} catch (Exception e) {
			s_logger.error("Failed to compute threadGrupExist:" + ExceptionUtil.getDetails(e));
		}
		return false;
	}
	/**
	 * Builds one table row per group with more than one thread: a colored dot, a link with the
	 * truncated name, the thread count and an inline state chart. Returns an empty builder on
	 * null, empty or failing input.
	 */
	public static StringBuilder toThreadGroupContent(AnalysisResult result, Integer dumpId, HttpServletRequest request) {
		try {
			List<SameTypeThreads> threadGroups = result.getThreadGroups();
			if (threadGroups == null || threadGroups.size() == 0) {
				return new StringBuilder();
			}
			int count = 0;
			StringBuilder sb = new StringBuilder();
			for (SameTypeThreads aGrp : threadGroups) {
				// Single-thread groups are skipped and do not consume an index, so row index,
				// color and link parameter count only the multi-thread groups.
				if (aGrp.getThreads().size() <= 1) {
					continue;
				}
				
				if (count > MAX_ROWS) break;

				// count is post-incremented here, so from this point count-1 is the current row's
				// index; it is reused for the dot color and the chart id. The string ends with an
				// unclosed "<u" so that the class and tooltip attributes appended below land
				// inside that tag.
				String link = "<a href=\"same-state-threads.jsp?state=threadGroup&" + THREAD_GROUP + "=" + count++ + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "\" target=\"_blank\"><u";
				String grpName = TextUtil.escapeJSON(aGrp.getType());
				// A name over 50 characters keeps its first 48 and gains "..", so a 60-character
				// name shows as 50 characters. The cut happens after JSON escaping and before HTML
				// escaping.
				if (grpName.length() > 50) {
		    		grpName = grpName.substring(0, 48) + "..";
		    	}
				
				sb.append("<tr class=\"item\">")
				.append("<td style=\"height: 38px;  vertical-align: middle;\" align=\"center\">")
				.append("<svg height=\"10\" width=\"10\"><circle cx=\"4\" cy=\"5\" r=\"4\" fill=\"" + THREAD_GROUP_COLORS[count-1] + "\"/></svg>&nbsp;</td>")
				.append("<td style=\"vertical-align: middle;\" class=\"wrap\">").append(link)
				.append(" class = \"text-ellipse\" data-toggle = \"tooltip\" data-placement = \"bottom\" title = \"" + escapeHtml(grpName) +"\">")
				.append(escapeHtml(grpName))
				.append("</u></a>")
				.append("</td>")
				.append("<td style=\"height: 38px;  vertical-align: middle;\" align='center'><b>").append(aGrp.getThreads().size()).append("</b> threads").append("</td>")
				.append("<td style=\"height: 38px;  vertical-align: middle;\" align='center'>").append(buildThreadStatesGraph(dumpId, (count-1), aGrp)).append("</td>")
				.append("</tr>");
			}
			return sb;
		} catch (Exception e) {
			s_logger.error ("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
	/**
	 * Returns "<br/>" followed by "STATE:n" pairs joined with ", ", for example "<br/>RUNNABLE:3,
	 * BLOCKED:2". Empty or null states give an empty builder.
	 */
	public static StringBuilder buildThreadStates(final SameTypeThreads threadGroup) {
		try {
			List<SameTypeThreads> sameStateGrps = threadGroup.getThreadStates();
			if (sameStateGrps == null || sameStateGrps.size() == 0) {
				return new StringBuilder();
			}
			StringBuilder sb = new StringBuilder("<br/>");
			Iterator<SameTypeThreads> it = sameStateGrps.iterator();
			boolean lastThread = Boolean.FALSE;
			int counter = 0;
			while (it.hasNext()) {
				counter++;
				// The size comparison marks the final element so that no trailing separator is
				// appended after it.
				if (counter == sameStateGrps.size()) {
					lastThread = Boolean.TRUE;
				}
				SameTypeThreads aThreadState = it.next();
				 sb.append(aThreadState.getType()).append(":").append(aThreadState.getThreads().size()).append(lastThread? "" : ", ");
			}
			return sb;
		} catch (Exception e) {
			s_logger.error ("Failed to build buildThreadStates(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
	/**
	 * Produces comma-terminated "['name',percent]," pairs for the largest multi-thread groups, in
	 * list order, with percentages taken from the total over all groups, including single-thread
	 * ones.
	 */
	public static String threadGroupJSON(List<SameTypeThreads> threadGroups) {
		StringBuilder json = new StringBuilder();
		try {
			if (threadGroups == null || threadGroups.size() == 0) {
				return json.toString();
			}
			int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroups);
			Iterator<SameTypeThreads> it = threadGroups.iterator();
			int counter = 0;
			while (it.hasNext()) {
				SameTypeThreads aThreadGroup = it.next();
				List<FThread> fThreads = aThreadGroup.getThreads();
				
				// Singletons are skipped without advancing counter, so they never count toward the
				// MAX_GRAPH_ROWS limit.
				if (aThreadGroup.getThreads().size() <= 1) {
					continue;
				}
				
				if (counter > MAX_GRAPH_ROWS) break;

				
				String grpName = aThreadGroup.getType();
				// Names over 20 characters become their first 17 plus "..", giving 19 characters.
				if (grpName.length() > 20) {
		    		grpName = grpName.substring(0, 17) + "..";
		    	}
				boolean largestGroup = false;
				if (counter == 0) {
					largestGroup = true;
				}
				// Every entry ends with a comma, including the last, so the caller's surrounding
				// array syntax must accept it.
				json.append("['" + escapeScriptString(grpName) + "'," + FastThreadHTMLReporter.getPercentageFloat(fThreads.size(), totalCount) + "],");
				counter++;
			}
			return json.toString();
		} catch (Exception e) {
			s_logger.error ("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	/**
	 * Indexed by row, chart entry or dump position; it has 30 entries.
	 */
	public static final String[] THREAD_GROUP_COLORS = {"#FEBE10", "#D75F67","#A9778C","#6163A6","#2899D5","#72C6A7","#C0DC8F","#ABA8A3","#D0C66B","#DE764A","#8FAABB","#B08BEB","#3EA0DD","#990099","#23BFAA","#FAA586","#EB8CC6","#F5A52A","#FF9900", 
		"#FF01D2", "#ea1515", "#009956", "#1BCDD1", "#F01409", "#00BFFF","#C9C0BB", "#657383", "#728FCE", "#0000A0", "#368BC1"};

	/**
	 * Starts with MAIN_COLOR; only threadGroup3DLegends uses this table, so its colors differ from
	 * those of threadGroup3DJSON for the same position.
	 */
	public static final String[] COLORS = {MAIN_COLOR, "#1AA89C", "#3366CC","#109618","#DC3912","#01ACB2", "#41545E",
		"#8FAABB","#B08BEB","#3EA0DD","#990099","#23BFAA","#FAA586","#EB8CC6","#F5A52A","#FF9900", 
		"#FF01D2", "#ea1515", "#009956", "#1BCDD1", "#F01409", "#00BFFF","#C9C0BB", "#657383", "#728FCE", "#0000A0", "#368BC1"};

	/**
	 * Emits "{ color: ..., value: percent}," objects for the same groups and in the same order as
	 * threadGroupJSON, coloring entry n with THREAD_GROUP_COLORS[n].
	 */
	public static String threadGroup3DJSON(List<SameTypeThreads> threadGroups) {
		StringBuilder json = new StringBuilder();
		try {
			s_logger.info("Starting to compute thread groups 3d json!");
			if (threadGroups == null || threadGroups.size() == 0) {
				s_logger.info("Thread Groups are empty!");
				return json.toString();
			}
			int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroups);
			Iterator<SameTypeThreads> it = threadGroups.iterator();
			int counter = 0;
			while (it.hasNext()) {
				SameTypeThreads aThreadGroup = it.next();
				List<FThread> fThreads = aThreadGroup.getThreads();
				
				if (aThreadGroup.getThreads().size() <= 1) {
					continue;
				}
				
				if (counter > MAX_GRAPH_ROWS) break;

				
				String grpName = TextUtil.escapeJSON(aThreadGroup.getType());
				if (grpName.length() > 20) {
		    		grpName = grpName.substring(0, 17) + "..";
		    	}
				// counter stays below MAX_GRAPH_ROWS + 1 here, so the color index never exceeds 6.
				json.append("{ color: '" + THREAD_GROUP_COLORS[counter] + "', value: " + FastThreadHTMLReporter.getPercentageFloat(fThreads.size(), totalCount) +"},");
				counter++;
			}
			return json.toString();
		} catch (Exception e) {
			s_logger.error ("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	/**
	 * Builds legend cells, a colored circle and a truncated name for each, for the same group
	 * selection as the chart builders, laid out three per table row.
	 */
	public static String threadGroup3DLegends(List<SameTypeThreads> threadGroups) {
		StringBuilder html = new StringBuilder();
		try {
			if (threadGroups == null || threadGroups.size() == 0) {
				return html.toString();
			}
			
			int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroups);
			Iterator<SameTypeThreads> it = threadGroups.iterator();
			int counter = 0;
			while (it.hasNext()) {
				SameTypeThreads aThreadGroup = it.next();
				List<FThread> fThreads = aThreadGroup.getThreads();
				
				if (aThreadGroup.getThreads().size() <= 1) {
					continue;
				}
				
				if (counter > MAX_GRAPH_ROWS) break;

				
				String grpName = TextUtil.escapeJSON(aThreadGroup.getType());
				if (grpName.length() > 17) {
		    		grpName = grpName.substring(0, 15) + "..";
		    	}
				
				// A row opens before cells 0, 3, 6 and closes after cells 2, 5; counter is
				// incremented between the two checks so that both test the same position.
				if (counter % 3 == 0) {
					html.append("<tr>");
				}
				
				// Names over 17 characters are cut to 15 plus "..", then HTML-escaped for the
				// cell.
				html.append("<td style=\"border: 1px solid white;\"><svg height=\"20\" width=\"20\"><circle cx=\"10\" cy=\"10\" r=\"8\" fill=\"" + COLORS[counter] + "\" /></svg></td>"
					+ "<td style=\"border: 1px solid white;\" class=\"content\">" + escapeHtml(grpName) + "</td>");
				
				counter++;
				
				if (counter % 3 == 0) {
					html.append("</tr>");
				}
			}
			return html.toString();
		} catch (Exception e) {
			s_logger.error ("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	public static final String CONTAINER_NAME = "threadGroupStatesChartContainer_";
	/**
	 * Returns a script defining a doughnut chart of the group's thread states plus the div it
	 * renders into.
	 */
	public static StringBuilder buildThreadStatesGraph (Integer dumpId, final int threadGroupId, final SameTypeThreads threadGroup) {
		String link = "<a href=\"same-state-threads.jsp?state=threadGroup&" + THREAD_GROUP + "=" + threadGroupId + "&dumpId=" + dumpId + "\" target=\"_blank\"><u>";
		String grpName = TextUtil.escapeJSON(threadGroup.getType());
		if (grpName.length() > 50) {
    		grpName = grpName.substring(0, 48) + "..";
    	}
		
		// dumpId and the group index together make the id unique when several dumps' charts share
		// a page, for example dump 2, group 3 gives "2_3".
		String DIV_ID = dumpId + "_" + threadGroupId;
		
		StringBuilder sb = new StringBuilder();
	
		
		// JavaScript for Chart
		sb.append(buildJavaScript(DIV_ID, grpName, FastThreadHTMLReporter.threadStatesJSON(threadGroup.getThreadStates(), Boolean.TRUE), threadGroup.getThreads().size(), threadGroup.getThreadStates()));

		
		// HTML for Chart
		sb.append("<div>\n")
		.append("<div id=\"" + CONTAINER_NAME + DIV_ID + "\" style=\"height:38px; width:100%;\"></div>\n")
		.append("</div>\n");
		
		// The caller places the script before the div, but the chart is only drawn on window load,
		// once the div exists.
		return sb;
	}
	
	/**
	 * The emitted function is named with DIV_ID and registered for the window load event, so
	 * DIV_ID must be unique per page or later definitions replace earlier ones. The state colorset
	 * from threadStatesColorset is emitted inside the function before the chart is created; json
	 * is inserted verbatim as the dataPoints array body.
	 */
	public static StringBuilder buildJavaScript(String DIV_ID, String grpName, String json, int totalCount, List<SameTypeThreads> threadStates) {
		StringBuilder sb = new StringBuilder();
		return sb
		.append("<script type=\"text/javascript\">\n")
		
		// Function Declaration
		.append("function threadGroupStatesChart_" + DIV_ID +"() {\n")
		.append("\n")
		.append("" + FastThreadHTMLReporter.threadStatesColorset(threadStates) + "\n")
		.append("\n")
		.append("\tvar chart = new CanvasJS.Chart(\"" + CONTAINER_NAME + DIV_ID + "\",\n")
		.append("\t{ \n")
		.append("\t\tcolorSet:  \"colorset-portfolio\",\n")
		.append("\t\tbackgroundColor:  \"transparent\",\n")
		.append("\t\ttheme: \"theme1\",\n")
		.append("\t\tdata: [ \n")
		.append("\t\t{\n")
		.append("\t\t\ttype: \"doughnut\",\n")
		.append("\t\t\tindexLabel: \"{label}:{y}\","
				+ "")
		.append("\t\t\ttoolTipContent: \"<b>{label}:</b> {y} threads (#percent%)\",")
		.append("\t\t\tdataPoints: [\n")
		.append("\t\t\t" + json + "\n")
		.append("\t\t\t\t\t\t]\n")
		.append("\t\t}\n")
		.append("\t\t]\n")
		.append("\t});\n")
		.append("\tchart.render(); \n")
		.append("}\n")
		.append("\n")
		
		// Loading the function on load.
		.append("window.addEventListener(\"load\", threadGroupStatesChart_" + DIV_ID + ", false);\n")
		.append("</script>\n");
		

	}
	
	/**
	 * Builds a comparison table with one row per group type and one column per dump. Each cell
	 * holds the thread count and that dump's state chart; null input or any failure gives "".
	 */
	public static String toThreadGroupContentModel(MultiDumpAnalysisResult multiDumpAnalysiResult,  HttpServletRequest request) {
		try {
			if (multiDumpAnalysiResult == null) {
				return "";
			}
			// Each map value holds exactly one summary per dump, in dump order, so the cells line
			// up with the header columns built below.
			Map<String, List<ThreadGroupSummary>> threadGroups =  buildThreadGroups(multiDumpAnalysiResult);
			StringBuilder sb = new StringBuilder();
			// The header row starts with a shared fragment from ThreadCountHTMLBuilder and is
			// closed after the dump links are appended.
			sb.append(ThreadCountHTMLBuilder.THREAD_STATE_HTML);
			int dumpId  = 1;
			String reportParam ="";
			if (AppOffering.isYCrashReport(request)) {
				reportParam = "&" + ReportURL.getReportParameters(request);
			}
			// Dump numbers in the links are 1-based positions in getAnalysisResults, matching the
			// numbering used by buildThreadGroups.
			for (AnalysisResult aResult: multiDumpAnalysiResult.getAnalysisResults()) {
				sb.append(
						"<th align=\"center\"><a href='ft-thread-report.jsp?dumpId=" + dumpId + reportParam + "' style='color:" + MAIN_COLOR + ";'><u>Dump " + dumpId + "</u></a></th>");
				dumpId++;
			}
			sb.append("</tr>"); // End of Thread-group row
			Iterator<String> it = threadGroups.keySet().iterator();
			while (it.hasNext()) {
				String grpTypeName = it.next();
				List<ThreadGroupSummary> grps = threadGroups.get(grpTypeName);
				sb.append("<tr>")
				.append("<td style='width:150px;'><p class = \"text-ellipse wrap\" style='width:150px;' data-toggle = \"tooltip\" data-placement = \"bottom\" title = \"" + escapeHtml(grpTypeName) + "\">")
				.append(escapeHtml(grpTypeName))
				.append("</p></td>");
				// Slots for dumps that lack this group hold a placeholder with count 0 and an
				// empty script.
				for (ThreadGroupSummary summaryObj : grps) {
					sb.append("<td align=\"center\">")
					.append(	summaryObj != null?("<p class = \"text-ellipse\" data-toggle = \"tooltip\" data-placement = \"bottom\" title = \"Thread Count: " + summaryObj.getThreadGroupCount() + "\">"
							+ "Thread Count: " + summaryObj.getThreadGroupCount() + "</p>"):" ")
					.append(summaryObj.getThreadStatesJS()).append("</td>");
				}
				sb.append("</tr>");
			}

			return sb.toString();
		} catch (Exception e) {
			s_logger.error ("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	
	/**
	 * Merges groups across dumps by type into a map kept in first-seen order. Each list has one
	 * summary per dump. Only the first five groups of each dump are recorded; on failure the part
	 * built so far is returned.
	 */
	public static Map<String, List<ThreadGroupSummary>> buildThreadGroups(MultiDumpAnalysisResult multiDumpAnalysiResult) {
		Map<String, List<ThreadGroupSummary>> threadGroups = new LinkedHashMap<String, List<ThreadGroupSummary>> ();
		try {
			int count = 0;
			int groupscount = 0;
			for (AnalysisResult aResult: multiDumpAnalysiResult.getAnalysisResults()) {
				List<SameTypeThreads>  grps = aResult.getThreadGroups();
				Iterator<SameTypeThreads>  it = grps.iterator();
				while (it.hasNext()) {
					SameTypeThreads threds = it.next();
					
					List<ThreadGroupSummary> threads = threadGroups.get(threds.getType());
					// The first time a type appears, its list is filled with one zero-count
					// placeholder per dump, so that positional remove and add below always find
					// the slot.
					if (threads == null) {
						threads  = new ArrayList<ThreadGroupSummary>();
						
				        for (AnalysisResult tResult: multiDumpAnalysiResult.getAnalysisResults()) {
							 threads.add(new ThreadGroupSummary(Integer.valueOf(0), new StringBuilder()));
						}
						threadGroups.put(threds.getType(), threads);
					}
					
					// Replacing by remove then add at the same index keeps the list length equal
					// to the dump count. For 3 dumps and a type first seen in dump 2, [0,0,0]
					// becomes [0,n,0].
					threads.remove(count);
					// Dump ids passed on are 1-based and group ids are the position within the
					// dump, matching the DIV_ID scheme of buildThreadStatesGraph.
					ThreadGroupSummary summaryObj = new ThreadGroupSummary(Integer.valueOf(threds.getThreads().size()), buildThreadStatesGraph(count + 1, groupscount, threds));
					threads.add(count, summaryObj);
					groupscount++;
					// Stops after five groups per dump; groupscount is reset when the next dump
					// starts.
					if (groupscount == 5) break;
				}
				count++;
				groupscount = 0;
			}
		} catch (Exception e) {
			s_logger.error("Failed to build thread groups:" + ExceptionUtil.getDetails(e));
		}
		return threadGroups;
	}

	
	/**
	 * Wraps one col-xs-2 chart per group type between spacer columns in a single row. Each chart
	 * is a doughnut of that type's thread counts across dumps; null input or failure gives "".
	 */
	public static String threadGroupGraphs(MultiDumpAnalysisResult multiDumpResult) {
		StringBuilder threadGroupJSONBuilder = new StringBuilder();
		try {
			if (multiDumpResult == null) {
				return "";
			}
			int counter=0;
			int dumpCount = 1;
			threadGroupJSONBuilder.append("\n <div class = \"row\"> \n");
			threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
			// Rebuilds the merged map, including every per-dump state-chart script, although only
			// the counts are used here.
			Map<String, List<ThreadGroupSummary>> threadGroups = buildThreadGroups(multiDumpResult);
			Iterator<String> it = threadGroups.keySet().iterator();
			while (it.hasNext()) {
				String grpName = it.next();
				// Titles over 20 characters keep 20 and gain "...".
				String grpTitle = grpName.length() > 20?grpName.substring(0, 20) + "...":grpName;
				List<ThreadGroupSummary> grps = threadGroups.get(grpName);
				threadGroupJSONBuilder.append("<div class = \"col-xs-2\"> \n").append("<div id=\"" + CONTAINER_NAME + counter + "\" style=\"height: 200px; width: 100%;\"></div>")
				.append(threadGroupJS(counter, dumpCount, grpTitle, grps))
				.append("</div>");
				counter++;
				// The counter suffix gives ids like "_0", which cannot collide with the
				// "dump_group" suffixes of buildThreadStatesGraph.
				dumpCount = 1;
			}
			threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
			threadGroupJSONBuilder.append("</div>");
		} catch (Exception e) {
			s_logger.error ("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
			return "";
		}
		return threadGroupJSONBuilder.toString();
	}
	/**
	 * Emits one doughnut data point per summary, labelled " DumpN" and colored by dump position,
	 * starting from dumpCount.
	 */
	public static StringBuilder threadGroupJS(int DIV_ID, int dumpCount, String grpName, List<ThreadGroupSummary> sumObj) {
		StringBuilder sb = new StringBuilder();
		
		// JavaScript for Chart
		sb.append("<script type=\"text/javascript\">\n")
		
		// Function Declaration
		.append("function threadGroupStatesChart_" + DIV_ID +"() {\n")
		.append("\n")
		.append("\n")
		.append("\tvar chart = new CanvasJS.Chart(\"" + CONTAINER_NAME + DIV_ID + "\",\n")
		.append("\t{ \n ")
		.append("\t\ttitle:{text: \"" + escapeScriptString(grpName) + "\",  verticalAlign: \"bottom\",}, \n")
		.append("\t\tcolorSet:  \"" + "colorset-threadGroup\"" + ",\n")
		.append("\t\tbackgroundColor:  \"transparent\",\n")
		.append("\t\ttheme: \"theme1\",\n")
		.append("\t\tdata: [ \n")
		.append("\t\t{\n")
		.append("\t\t\ttype: \"doughnut\",\n")
		.append("\t\t\tindexLabel: \"{label}:{y}\","
				+ "")
		.append("\t\t\tindexLabelFontSize: 10,")
		.append("\t\t\tstartAngle: 180,")
		.append("\t\t\ttoolTipContent: \"<b>{label} : </b> {y}\",")
		.append("\t\t\tdataPoints: [\n");
		for(ThreadGroupSummary s : sumObj) {
			// Every data point is comma-terminated, so the array ends with a trailing comma before
			// "]".
			sb.append("{ y: " + s.getThreadGroupCount() + ", label: \" Dump" + dumpCount + "\", color: \"" + THREAD_GROUP_COLORS[dumpCount-1] + "\", exploded: true},");
			dumpCount++;
		}
		sb.append("\t]\n")
		.append("\t\t}\n")
		.append("\t\t]\n")
		.append("\t});\n")
		.append("\tchart.render(); \n")
		.append("}\n")
		.append("\n")
		
		// Loading the function on load.
		.append("window.addEventListener(\"load\", threadGroupStatesChart_" + DIV_ID + ", false);\n")
		.append("</script>\n");
		return sb;
	}
	/**
	 * Builds one CanvasJS column series for the dump at 1-based position counter. Categories come
	 * from the first five groups of the first dump, looked up by type in result. Types that result
	 * lacks add no point, but they still count toward the five.
	 */
	public static String threadGroupAsJSON(MultiDumpAnalysisResult multiDumpResult, AnalysisResult result, int counter) {
		StringBuilder threadGroupJson = new StringBuilder();
		try {
				int groupscount = 0;
				threadGroupJson.append("\n{").append("type: \"column\", ").append("name: \"Thread Dump-" + counter + "\", ").append("legendText: \"Thread Dump-" + counter + "\", ")
				.append("showInLegend: true, ").append("legendMarkerType: \"square\", ").append("markerSize: 0, ")
				.append("dataPoints:[ ");
				// The first dump fixes the categories, so groups that appear only in later dumps
				// never show in this chart.
				AnalysisResult firstResult = multiDumpResult.getAnalysisResults().get(0);
				List<SameTypeThreads> grps = firstResult.getThreadGroups();
				Iterator<SameTypeThreads> it = grps.iterator();
				while (it.hasNext()) {
					SameTypeThreads threds = it.next();
					SameTypeThreads threadsToCompute = getThreadGroups(result, threds);
					int size = 0;
					if (threadsToCompute != null && threadsToCompute.getThreads() != null) {
						size = threadsToCompute.getThreads().size();
						// Labels over 25 characters keep 25 and gain "..."; every point of a
						// series shares the dump's color from THREAD_GROUP_COLORS[counter-1].
						threadGroupJson.append("{ y: " +  size  + ", label: \""
								+ (threadsToCompute.getType().length() > 25?(escapeScriptString(threadsToCompute.getType().substring(0, 25)) + "..."):(escapeScriptString(threadsToCompute.getType()))) + "\", color: \"" + THREAD_GROUP_COLORS[(counter-1)] +"\"},");

					}
				
					groupscount++;
					if (groupscount == 5) break;
				}
				// The series object is comma-terminated so that the caller can concatenate series
				// directly.
				threadGroupJson.append("]}," );
				groupscount = 0;
				
		} catch (Exception e) {
			s_logger.error ("Failed to build thread group bar graph JSON:" + ExceptionUtil.getDetails(e));
		}	
		return threadGroupJson.toString();
	}
	/**
	 * Returns the first group in result whose type equals that of threds, or null when none
	 * matches.
	 */
	private static SameTypeThreads getThreadGroups(AnalysisResult result, SameTypeThreads threds) {
		List<SameTypeThreads>  grps = result.getThreadGroups();
		for (SameTypeThreads sameTypeThreads : grps) {
			if (sameTypeThreads.getType().equals(threds.getType())) {
				return sameTypeThreads;
			}
		}
		return null;
	}
	/**
	 * Replaces the five HTML-special characters with entities so the text is safe in both element
	 * content and quoted attributes; null is returned as is.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	private static String escapeScriptString(String text) {
		if (text == null) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '"': out.append("\\\""); break;
				case '\'': out.append("\\'"); break;
				case '<': out.append("\\u003c"); break;
				case '>': out.append("\\u003e"); break;
				case '&': out.append("\\u0026"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\u2028': out.append("\\u2028"); break;
				case '\u2029': out.append("\\u2029"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	/**
	 * Concatenates one column series per dump, numbered from 1 in result order; an exception stops
	 * the loop and leaves the series built so far.
	 */
	public static String threadGroupJSON(MultiDumpAnalysisResult multiDumpResult) {
		StringBuilder threadGroupJSON = new StringBuilder();
		try {
			int counter = 1;
			for(AnalysisResult aResult : multiDumpResult.getAnalysisResults()) {
				threadGroupJSON.append(threadGroupAsJSON(multiDumpResult, aResult, counter++));
			}
		} catch (Exception e) {
			s_logger.error ("Failed to build threadCountJSON: " + ExceptionUtil.getDetails(e));
		}
		return threadGroupJSON.toString();
	}

}
