/*
 * Builds the HTML table and the chart data for the threads that use the most CPU and memory in a
 * thread dump. toTableContent sorts the dump's threads by descending CPU and renders up to ten
 * rows. Each row has CPU and memory progress bars, a link to the thread's page and a short stack
 * trace, plus a problem entry recorded in the shared ProblemPrinter when CPU exceeds a threshold.
 * cpuGraphJson and memGraphJson sort by one metric and pass the list to buildGraphJson, which
 * flattens the first ten threads into comma-separated value, label and encoded-id triples.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourcesConsumptionHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(ThreadResourcesConsumptionHTMLBuilder.class);

    /**
     * The header cells carry icons whose handlers pass Order constant names, such as CPU_ASCENDING
     * or MEM_DESCENDING, to sortCPU_memory.
     */
    public static final String TABLE_HEADER = "<table class='table'><tr>"
            + "<th class=\"text-center-imp\" width='20%'>CPU %<i id=\"sort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i>" +
            "<i id=\"desc\" class=\"fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i>" +
            "<i id=\"asc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_DESCENDING', false);\"></i></th>" +
            "<th class=\"text-center-imp\" width='20%'>Memory%<i id=\"mSort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" onclick=\"sortCPU_memory('MEM_ASCENDING', false);\"></i>" +
            "<i id=\"mDesc\" class=\"fa fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('MEM_ASCENDING', false);\"></i>" +
            "<i id=\"mAsc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('MEM_DESCENDING', false);\"></i></th>" +
            "<th class=\"text-center-imp\" width='60%'>Thread</th></tr>";
    /**
     * The longest chart label in characters, counting the ellipsis that computeLabelName adds.
     */
    public static final int NAME_LENGTH = 25;

    /**
     * Row limits for the table; ALL_RECORDS uses Integer.MAX_VALUE, so in practice the limit check
     * never stops the loop.
     */
    public enum RecordCount {
        TEN_RECORDS(10),
        ALL_RECORDS(Integer.MAX_VALUE);
        private int count;

        RecordCount(int count) {
            this.count = count;
        }

        public int value() {
            return count;
        }
    }
    /**
     * Returns null, not an empty builder, when there is no dump or the dump holds no top
     * statistics, so missing data is distinguishable from an empty result.
     */
    public static StringBuilder toTableContent(AnalysisResult fastThreadResult, int dumpId, ProblemPrinter pc, HttpServletRequest request) {
        if (fastThreadResult.getThreadDump() == null) {
            return null;
        }
        if (!fastThreadResult.getThreadDump().isTopStatsPresent()) {
            return null;
        }

        return toTableContent(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING,
                                                                   fastThreadResult.getThreadDump().getThreads()), dumpId, RecordCount.TEN_RECORDS, pc, request);
    }

    /**
     * The threads must arrive already sorted, since rows are emitted in list order and the limit
     * keeps only the first ones rendered.
     */
    public static StringBuilder toTableContent(List<FThread> fThreads, int dumpId, RecordCount recordCount, ProblemPrinter pc, HttpServletRequest request) {
        try {
            StringBuilder content = new StringBuilder(TABLE_HEADER);
            int count = 0;
            for (FThread fThread : fThreads) {
                try {
                    if (fThread.getAvgCPU() == null && fThread.getAvgMemory() == null) {
                        //Skipping thread, if neither CPU nor Memory is found
                        continue;
                    }

                    // The same anchor start opens both the thread name link and the stacktrace
                    // link; each use closes it with its own text.
                    String link = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(fThread.uniqueId()) + "&dumpId=" + dumpId + ReportURL.ycParam(request)  + "\" target=\"_blank\"><u>";
                    // A missing metric is shown as 0 so both bars always render; a thread with
                    // only memory data gets a 0% CPU bar.
                    Float cpuPercentage = fThread.getAvgCPU() != null ? DataFormatter.decimalFormat(fThread.getAvgCPU()) : 0f;
                    Float memPercentage = fThread.getAvgMemory() != null ? DataFormatter.decimalFormat(fThread.getAvgMemory()) : 0f;
                    String prob = "";
                    // Only the CPU value is tested against the threshold, which is read per
                    // request; exceeding it records a problem, and prob holds the value that
                    // addProblemCount returns.
                    if (cpuPercentage > Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(request)) {
                        prob = String.valueOf(pc.addProblemCount(PCDescriptionFactory.buildTopDataCPUDesc(fThread, link, pc)));
                    }

                    //Build row with CPU and Memory progress bars
                    content.append("<tr>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\" style=\"margin-top: 20px;\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + cpuPercentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + cpuPercentage + "%; color: #000;\" title=\"" + cpuPercentage + "\">" + cpuPercentage + "%</div></div></td>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\" style=\"margin-top: 20px;\"><div class=\"progress-bar progress-bar-green\" role=\"progressbar\" aria-valuenow=\"" + memPercentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + memPercentage + "%; color: #000;\" title=\"" + memPercentage + "\">" + memPercentage + "%</div></div></td>")
                            .append("<td class=\"top-memory-tbl\">").append(link + escapeHtml(fThread.getName()) + " </u></a>").append(prob).append(!StringUtil.isValid(prob) ? "<br/>" : "");

                    // Only a non-empty list of stack lines gets the short stack and a second link;
                    // a null trace, null lines or zero lines all print "no stacktrace".
                    if (fThread.getStackTrace() != null && fThread.getStackTrace().getStackLines() != null && fThread.getStackTrace().getStackLines().size() != 0) {
                        content.append(Beautician.shortVersion(fThread.getStackTrace()) + "<br/>" + "<span style='font-size: 80%;'>See complete " + link + "stacktrace.</u></a></span>");
                    } else {
                        content.append("no stacktrace");
                    }

                    content.append("</td>").append("</tr>");
                    // Only rows that reach here count toward the limit, so skipped threads and
                    // rows that threw do not use up one of the ten slots.
                    count++;
                    if (count >= recordCount.value()) {
                        break;
                    }
                } catch (Exception e) {
                    // A failing thread is logged and skipped so that the rest of the table still
                    // renders.
                    s_logger.error("Failed to build record: " + ExceptionUtil.getDetails(e));
                }
            }
            content.append("</table>");
			// The match ignores case against the enum name, so rowCount=all_records counts as
			// showing all threads; an absent parameter means false.
			boolean showAllThreads = request.getParameter("rowCount") != null ? request.getParameter("rowCount").equalsIgnoreCase(RecordCount.ALL_RECORDS.toString()) : false;
            // The size test counts every thread in the list, including those skipped for lacking
            // both metrics, so the link can appear even when fewer than ten rows were drawn.
            if (fThreads.size() > 10 && !showAllThreads) {
                content.append("<a href=\"ft-thread-consumption.jsp?dumpId=" + dumpId + ReportURL.ycParam(request)  + "\" target=\"_blank\" " +
                                       "style=\"text-decoration:underline; padding-top:10px;\">See all threads >></a>");
            }
            // When no row was drawn, the header, the closing tag and the link are all discarded
            // and an empty builder is returned.
            return count > 0 ? content : new StringBuilder();
        } catch (Exception e) {
            s_logger.error("Failed to build toTableContent: " + ExceptionUtil.getDetails(e));
            return new StringBuilder();
        }
    }

    public static String cpuGraphJson(AnalysisResult fastThreadResult) {
        // The sort places threads without CPU data last, and buildGraphJson then skips them.
        return buildGraphJson(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, fastThreadResult.getThreadDump().getThreads())
                , ThreadResourceConsumptionSorter.Order.CPU_DESCENDING);
    }

    public static String memGraphJson(AnalysisResult fastThreadResult) {
        return buildGraphJson(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.MEM_DESCENDING, fastThreadResult.getThreadDump().getThreads()),
                ThreadResourceConsumptionSorter.Order.MEM_DESCENDING);
    }

    /**
     * Replaces the five characters that have HTML meaning with entity references so a thread name
     * shows as text inside the row; null passes through as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String computeLabelName(FThread fThread) {
        String label = "";
        try {
            // Names of NAME_LENGTH or more characters keep their first 22 characters and gain an
            // ellipsis, so a 30-character name becomes 25 characters long, and a name of exactly
            // 25 also becomes 22 plus the ellipsis. A null name throws, and the method then
            // returns an empty label.
            if (fThread.getName().length() >= NAME_LENGTH) {
                label = fThread.getName().substring(0, NAME_LENGTH - 3) + "...";
            } else {
                label = fThread.getName();
            }
            return label;
        } catch (Exception e) {
            s_logger.error("Failed to computeLabelName: " + ExceptionUtil.getDetails(e));
            return label;
        }
    }

    /**
     * The order only chooses which metric is read; the list must already be sorted. A thread whose
     * formatted CPU is 12.5 adds 12.5, its label and its encoded id, each followed by a comma.
     */
    public static String buildGraphJson(List<FThread> fThreads, ThreadResourceConsumptionSorter.Order order) {
        try {
            StringBuilder json = new StringBuilder();
            int count = 0;
            for (FThread fThread : fThreads) {
                try {
                    String yValue = "0";
					
					String label = computeLabelName(fThread);

                    if (order == ThreadResourceConsumptionSorter.Order.CPU_DESCENDING || order == ThreadResourceConsumptionSorter.Order.CPU_ASCENDING) {
                        //Skip threads without a CPU percentage
                        if (fThread.getAvgCPU() == null) {
                            continue;
                        }
                        yValue = String.valueOf(DataFormatter.decimalFormat(fThread.getAvgCPU()));
                    }

                    if (order == ThreadResourceConsumptionSorter.Order.MEM_DESCENDING || order == ThreadResourceConsumptionSorter.Order.MEM_ASCENDING) {
                        //Skip threads without a Memory percentage
                        if (fThread.getAvgMemory() == null) {
                            continue;
                        }
                        yValue = String.valueOf(DataFormatter.decimalFormat(fThread.getAvgMemory()));
                    }
                    // Every field, including the last of each triple, is followed by a comma, so
                    // the string ends in a comma whenever any thread was written.
                    json.append(yValue + "," + label + "," + CodecUtil.base64Encode(fThread.uniqueId()) + ",");
                    count++;
                    // Unlike the table, the chart always stops after ten threads that carried the
                    // metric.
                    if (count >= RecordCount.TEN_RECORDS.value()) {
                        break;
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to build json: " + ExceptionUtil.getDetails(e));
                }
            }
            return json.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build toGraphJson: " + ExceptionUtil.getDetails(e));
            // An outer failure returns null, whereas an empty list returns an empty string.
            return null;
        }
    }
}
