/*
 * Fills the extra-edition part of a report response with thread dump, heap size configuration and
 * system property sections. buildWebResponse gathers thread data from the given HeapHTMLBuilders'
 * heap stats, but system properties from this builder's own inherited stats. The thread report
 * content is built from the text dump assigned just before it. System properties become HTML table
 * rows sorted by key, with each value passed through a masking helper and both cells HTML-escaped.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OthersSectionHTMLBuilder extends BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(OthersSectionHTMLBuilder.class);

    public OthersSectionHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void buildWebResponse(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport,
                                 HttpServletRequest request) {
        // All assignments share one try, so an exception leaves the fields set before it in place
        // and the later ones at their prior values.
        try {
            long startTime = System.currentTimeMillis();

            webResponse.ee.isThreadDumpAvailable = TDContentBuilder.isThreadDumpAvailable(heapHtmlBuilder.hs);
            webResponse.ee.textThreadDump = ThreadDumpBuilder.buildTextThreadReport(heapHtmlBuilder.hs);
            webResponse.ee.htmlThreadDump = ThreadDumpBuilder.buildHTMLThreadReport(heapHtmlBuilder.hs);
            webResponse.ee.heapSizeConfig = heapHtmlBuilder.statsHB.heapSizeConfig();
            webResponse.ee.isSystemPropertiesDetected = isSystemPropertiesDetected();
            webResponse.ee.systemProperties = buildSystemProperties();
            // Must stay after textThreadDump is assigned, because it reads that field back from
            // webResponse.
            webResponse.ee.threadReportContent = TDContentBuilder.threadReportContent(webResponse.ee.textThreadDump,
                    rcaReport, request);

            // Logs the elapsed time in milliseconds.
            s_logger.info("Other sections built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build system properties in the response - " +
                    ExceptionUtil.getDetails(e));
        }
    }

    /**
     * @return concatenation of rows of table cells displaying system properties, sorting against system property names
     */
    public String buildSystemProperties() {
        try {
            // A null map makes keySet throw, which returns the plain-text fallback instead of
            // table rows.
            Map<String, String> sysProps = hs.getSystemProperties();
            ArrayList<String> keys = new ArrayList<>(sysProps.keySet());
            // Natural String order, so upper-case keys sort before lower-case ones: Z comes before
            // a.
            Collections.sort(keys);

            StringBuilder builder = new StringBuilder();
            for (String key : keys) {
                // The raw value is passed with its key to TextUtil.getMaskData, and only that
                // result is written out.
                String val = TextUtil.getMaskData(key, sysProps.get(key));
                builder.append("<tr class=\"item\">")
                        .append("<td>").append(escapeHtml(key)).append("</td>")
                        .append("<td style=\"word-wrap: break-word;\">").append(escapeHtml(val)).append("</td>")
                        .append("</tr>");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(e));
            return "Not reported in the heap dump.";
        } finally {
            // Runs on both success and failure, so this log line does not mean the rows were
            // built.
            s_logger.info("System properties built");
        }
    }

    /**
     * Escapes the five HTML-significant characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     * Null comes back as null, which StringBuilder.append writes out as the text null.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        // Each character is escaped on its own, so existing entities are escaped again: &amp;
        // becomes &amp;amp;.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return FALSE when no system properties are available
     */
    public boolean isSystemPropertiesDetected() {
        try {
            Map<String, String> sysProps = hs.getSystemProperties();
            // True only for a non-null, non-empty map; exceptions are logged and give false.
            if (sysProps != null && sysProps.size() > 0) return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute isSystemPropertiesDetected(): " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }
}
