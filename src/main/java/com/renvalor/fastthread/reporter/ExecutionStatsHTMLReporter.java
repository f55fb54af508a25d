/*
 * Builds the HTML table of the lines of code that the most threads were executing in a thread
 * dump. The dump-id overload looks up the AnalysisResult stored in the session through
 * FastThreadHTMLReporter and passes it to the result-based overload. That overload sorts the lines
 * by how many threads hit each and keeps as many rows as FastThreadHTMLReporter.getDisplayCount
 * allows. Each line links to a threads page filtered by that line. Empty input or any failure
 * yields an empty builder.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutionStatsHTMLReporter {
    private static final Logger s_logger = LogManager.getLogger(ExecutionStatsHTMLReporter.class);

    /**
     * The session that the result lookup reads from; only the dump-id overload uses it.
     */
    private HttpSession session;

    public ExecutionStatsHTMLReporter(HttpSession session) {
        this.session = session;
    }

    public StringBuilder buildLOCContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        AnalysisResult result = FastThreadHTMLReporter.getResult(session, threadDumpId);
        return buildLOCContent(result, threadDumpId, pc, request);
    }
    
    public StringBuilder buildLOCContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        try {
            Map<String, List<FThread>> mostUsedMethods = result.getMostUsedLOC();
            String dumpId = String.valueOf(threadDumpId);
            if(mostUsedMethods == null || mostUsedMethods.size() == 0){
                return new StringBuilder();
            }
            
            StringBuilder builder = new StringBuilder("<table  class=\"table-condensed\"><tr><td><b>Usage Count</b></td><td><b>Line of Code</b></td></tr>");
            float displayCount = FastThreadHTMLReporter.getDisplayCount(mostUsedMethods.size());
            
            // count is used to break after displayCount
            int count=0;
            List<String> mostUsedFirst = new ArrayList<String>(mostUsedMethods.keySet());
            // Sorts by thread count, largest first. List.sort is stable, so lines with equal
            // counts keep the map's key order.
            mostUsedFirst.sort((a, b) -> Integer.compare(mostUsedMethods.get(b).size(), mostUsedMethods.get(a).size()));
            // hasNext is tested before count++, and count++ compares its old value. With
            // displayCount 10, rows are written while count goes from 0 through 9, so at most ten
            // rows appear.
            for(Iterator<String> iterator = mostUsedFirst.iterator(); iterator.hasNext() && count++<displayCount;){
                builder.append("<tr>");
                String method = iterator.next();
                List<FThread> threads = mostUsedMethods.get(method);
                builder.append("<td>" + threads.size() + " threads ");
                builder.append(new StringBuilder()
                    .append("</td><td>")
                    .append(escapeHtml(method))
                    .append(".<span style='underline;font-size: 70%;'>")
                    .append(" To see stack trace <a href=\"threads.jsp?")
                    .append("traceId").append("=")
                    .append(escapeHtml(URLEncoder.encode(method, "UTF-8")))
                    .append("&dumpId=").append(dumpId)
                    .append("&type=tm")
                    .append(ReportURL.ycParam(request))
                    .append("\" target=\"_blank\"> <u>click here.</u></a>")
                    .append("</span></td>").toString());
                builder.append("</tr>");
            }
            builder.append("</table>");
            return builder;
        } catch (Exception e) {
            s_logger.error("Failed to build toTopMethodsContent: " + ExceptionUtil.getDetails(e));
            return new StringBuilder();
        }
    }

    /**
     * Applies the same five-character entity escaping as ExceptionHTMLBuilder. Null stays null,
     * and StringBuilder.append then writes the text null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
