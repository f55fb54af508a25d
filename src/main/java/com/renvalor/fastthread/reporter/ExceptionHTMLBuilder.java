/*
 * Renders the threads that an analysis found throwing exceptions as an HTML table with one row per
 * thread. For each thread it builds a link to the thread page and passes that link into a problem
 * description. The ProblemPrinter takes the description and returns warning text. The row then
 * holds that warning, a shortened stack trace and the same link again. An empty exception map, a
 * null one, or any failure yields the shared NO_PROBLEM_CODE panel.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(ExceptionCode.class);
    
    /**
     * The same shared instance is returned both on empty input and on failure.
     */
    public static final StringBuilder NO_PROBLEM_CODE = new StringBuilder("<div class=\"panel new-panel\"><i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No known exceptions are reported.</div>");
    
    public static final String R_START = "<tr>";
    public static final String R_END = "</tr>";
    public static final String TABLE_HEADER = "<table class='table'><tr><th class=\"text-center-imp\" width='20%'> Thread </th>"+
            "<th class=\"text-center-imp\" width='80%'>Exception Stacktrace</th></tr>";
    
    public static StringBuilder toProblemContent(AnalysisResult aResult, int threadDumpId, ProblemPrinter pc, HttpServletRequest request){
        try {
            Map<FThread, ExceptionCode> exceptionThreads = aResult.getExceptionThreads();
            if(exceptionThreads == null || exceptionThreads.size() == 0){
                return NO_PROBLEM_CODE;
            }
            
            StringBuilder tableBuilder = new StringBuilder(TABLE_HEADER);
            int threadCount = 0;
            for(Iterator<FThread> iterator = exceptionThreads.keySet().iterator(); iterator.hasNext();){
                FThread fThread = iterator.next();
                ++threadCount;
                
                // The thread id is Base64-encoded for the tId parameter. The tag is left open
                // after <u>, so each place that uses it supplies its own link text and closes it.
                String anchorTag = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(fThread.uniqueId()) + "&dumpId="+threadDumpId + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";
                // The printer receives the description built around this thread's link and returns
                // the HTML text placed at the top of the stack trace cell.
                String warningText = pc.addProblemCount(PCDescriptionFactory.builExceptionDesc(fThread, exceptionThreads.get(fThread), anchorTag, pc));
                
                tableBuilder
                    .append(R_START)
                    .append("<td>" + escapeHtml(fThread.getSmartName()) + "</td>")
                    .append("<td class=\"top-memory-tbl\">")
                    .append(warningText)
                    .append(Beautician.shortVersion(fThread.getStackTrace())+"<br/><span style='font-size: 70%;'>See complete " +
                            anchorTag + "stacktrace.</u></a></span>")
                    .append("</td>")
                    .append(R_END);
            }
            
            tableBuilder.append("</table>");
            return tableBuilder;
        } catch (Exception e) {
            s_logger.error("Failed to build toProblemContent: " + ExceptionUtil.getDetails(e));
            return NO_PROBLEM_CODE;
        }
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b & 'c' becomes a&lt;b &amp;
     * &#39;c&#39;. Null passes through as null.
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
