/*
 * Renders application log lines as HTML paragraphs, prefixing DANGER lines with an error icon and
 * WARNING lines with a warning icon. Each line's text is escaped so log content shows as text
 * instead of markup.
 */
package com.renvalor.ycrash.report;

import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.applog.LogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppLogHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(AppLogHTMLBuilder.class);

    public static final String DANGER_P_TAG_START = "<p><i class=\"fa fa-times-circle app-log-danger\" aria-hidden=\"true\"></i> ";
    public static final String WARN_P_TAG_START = "<p><i class=\"fa fa-exclamation-triangle app-log-warning\" aria-hidden=\"true\"></i> ";
    public static final String P_TAG_START = "<p>";
    public static final String P_TAG_END = "</p>";
    public static final String ERR_MSG = "No contents are present in your app log file";

    /**
     * Returns the plain ERR_MSG text, not wrapped in a paragraph, for a null or empty list. If a
     * line or its severity is null, the exception is logged and the paragraphs built so far are
     * returned.
     */
    public static String buildAppLogs(List<LogLine> lines) {
        StringBuilder builder = new StringBuilder();
        try{
            if (lines == null || lines.size() == 0){
                return builder.append(ERR_MSG).toString();
            }
            for(LogLine logLine: lines){
                // DANGER is checked before WARNING, and any other severity gets a plain paragraph
                // without an icon.
                if(logLine.getSeverity().equals(Severity.DANGER)){
                    builder.append(DANGER_P_TAG_START+escapeHtml(logLine.getLine())+P_TAG_END);
                } else if(logLine.getSeverity().equals(Severity.WARNING)){
                    builder.append(WARN_P_TAG_START+escapeHtml(logLine.getLine())+P_TAG_END);
                } else {
                    builder.append(P_TAG_START+escapeHtml(logLine.getLine())+P_TAG_END);
                }
            }
        } catch (Exception ex){
            s_logger.error("Failed to build HTML for app logs: "+ExceptionUtil.getDetails(ex));
        }
        return builder.toString();
    }

    /**
     * Makes the same five replacements as AccessLogHTMLBuilder's escapeHtml. A null line comes
     * back null and is appended as the text null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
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
}
