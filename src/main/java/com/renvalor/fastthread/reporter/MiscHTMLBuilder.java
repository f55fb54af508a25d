package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates small HTML snippets for the report header: file name, timestamp and JVM version.
 *
 */
public class MiscHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(MiscHTMLBuilder.class);

    /**
     * Generates the HTML display content for the original file name.
     *
     * @return The String containing the HTML code to display the file name, or an empty String.
     */
    public static String fileName(AnalysisResult result) {
        StringBuilder builder = new StringBuilder();
        try {
            String fileName = result.getOriginalFileName();
            if (StringUtil.isValid(fileName)) {
                // The file name is escaped before being placed inside the markup; a null or
                // invalid name leaves the item out entirely.
                builder.append("<br/><i class=\"fa fa-file-code-o\"></i> File: <i>").append(escapeHtml(fileName)).append("</i>");
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
        }
        // Any failure, including a null result, yields an empty string, so the header just omits
        // this item instead of breaking the page.
        return new StringBuilder().toString();
    }
    public static String timeStamp(AnalysisResult result) {
        StringBuilder builder = new StringBuilder();
        try {
            // A null thread dump throws here and is caught below, giving an empty string.
            ThreadDump threadDump = result.getThreadDump();
            String dateString = threadDump.getTimestampPrettyString();
            if (StringUtil.isValid(dateString)) {
                builder.append("<i class=\"fa fa-clock-o\"></i> Timestamp: ").append(escapeHtml(dateString));
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder().toString();
    }

    public static String jvmInfo(AnalysisResult result) {
        StringBuilder builder = new StringBuilder();
        try {
            ThreadDump threadDump = result.getThreadDump();
            String JVMType = threadDump.getJVMType();
            if(StringUtil.isValid(JVMType)) {
                builder.append("<i class=\"fa fa-code-fork\"></i> JVM Version:").append(escapeHtml(JVMType));
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder().toString();
    }

    /**
     * Replaces the five characters that carry meaning in HTML, so header values cannot add markup
     * or break out of an attribute. A null argument throws, which the callers catch and turn into
     * an empty string.
     */
    private static String escapeHtml(String text) {
        // Escaping only ever lengthens the text, so the input length is a safe lower bound for
        // capacity: "a<b" (3 chars) becomes "a&lt;b" (6 chars).
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
