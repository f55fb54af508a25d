/*
 * Builds the stack-length section of a thread dump report: a table with one row per stack-length
 * bucket, each row linking to a page that lists that bucket's threads. While writing rows, it
 * remembers the bucket that matches StackSize.MORE_THAN_FOUR_HUNDRED. If that bucket has threads,
 * a problem description built from its thread count and link is recorded with the ProblemPrinter,
 * and its text goes above the table. Otherwise a no-problem note goes there instead. Empty input
 * gives a fixed message, and any failure gives null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LengthyHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(LengthyHTMLBuilder.class);

    public static final String LENGTH = "length";
    public static StringBuilder toLengthyThreadsContent(List<SameTypeThreads> lengthyThreads, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        try {
            if (lengthyThreads == null || lengthyThreads.size() == 0){
                return new StringBuilder("No Threads Found!");
            }
            
            StringBuilder topContent = new StringBuilder();
            
            StringBuilder content = new StringBuilder(
                "<table class='table'>"
                    + "<tr><th width=\"60%\">Stack Length</th><th width=\"40%\">Thread count</th></tr>");
            
            int largeStacktraceSize = 0;
            StringBuilder largeStackAnchorTag = null;
            
            for (SameTypeThreads sameTypeThreads : lengthyThreads) {
                // The bucket name is Base64-encoded for the length parameter. The pc parameter
                // carries no value.
                StringBuilder anchorTag =new StringBuilder("<a href='same-state-threads.jsp?state=")
                    .append(LENGTH)
                    .append("&pc&length=" + CodecUtil.base64Encode(sameTypeThreads.getType()))
                    .append("&dumpId=" + threadDumpId + ReportURL.ycParam(request) + "' target='_blank'><u>");
                
                if(StackSize.MORE_THAN_FOUR_HUNDRED.toString().equals(sameTypeThreads.getType()))
                {
                    // A bucket whose thread list is null counts as zero threads, which leaves the
                    // no-problem note in place.
                    largeStacktraceSize = (sameTypeThreads.getThreads() != null) ? sameTypeThreads.getThreads().size() : 0;
                    largeStackAnchorTag = anchorTag;
                }
                
                content
                    .append("<tr><td><center>")
                    .append(anchorTag)
                    .append(sameTypeThreads.getType())
                    .append("</a></u></center>")
                    .append("</td><td><center>")
                    .append(sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size() : 0)
                    .append("</center></td></tr>");
                
            }
            
            if(largeStacktraceSize > 0){
                ProblemCountDescription pcDescription = PCDescriptionFactory.buildLengthStackDescription(largeStacktraceSize, largeStackAnchorTag, pc);
                topContent.append(FastThreadHTMLReporter.newLine())
                    .append(pc.addProblemCount(pcDescription));
            }else{
                topContent.append("<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i><p class='recommends'>No Problem in Stack trace length.</p>");
            }
            
            content.append("</table>");
            // The summary comes before the table because topContent is the builder that is
            // returned, with the table appended to it.
            return topContent.append(content);
        } catch (Exception e) {
            s_logger.error("Failed to toLengthyThreadsContent(): " + ExceptionUtil.getDetails(e));
            // Returns null here, unlike the fixed message for empty input, so callers must handle
            // both results.
            return null;
        }
    }
}
