/*
 * Renders a thread dump's priority groups as an HTML table with one row per group, giving the
 * group's type and its thread count. priorityExist reports whether there are at least two groups,
 * while toPriorityContent renders whatever groups exist, even a single one.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;

import java.util.List;

public class ThreadPriorityHTMLBuilder {

    public static boolean priorityExist(AnalysisResult fastThreadResult) {
        List<SameTypeThreads> threadsPriority = fastThreadResult.getThreadPriorities();
        // A null list and a single group both count as absent, so threads that all share one
        // priority give false.
        if (threadsPriority == null || threadsPriority.size() <= 1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public static StringBuilder toPriorityContent(AnalysisResult fastThreadResult) {
        List<SameTypeThreads> threadsPriority = fastThreadResult.getThreadPriorities();
        StringBuilder content = new StringBuilder();

        // A null or empty list yields an empty builder rather than null.
        if (threadsPriority != null && threadsPriority.size() != 0) {
            content.append("<table>" +
                    "<tr><td align='center'><b>Priority</b></td><td align='center'><b>Thread count</b></td><tr>");
            for (SameTypeThreads sameTypeThreads : threadsPriority) {
                content.append("<tr><td>").append(sameTypeThreads.getType()).append("</td><td>").append(sameTypeThreads.getThreads().size())
                        .append("</td></tr>");
            }

            content.append("</table>");
        }

        return content;
    }
}
