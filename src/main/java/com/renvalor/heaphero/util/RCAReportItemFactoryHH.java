/*
 * Builds root-cause report entries for a problem printer. Each entry pairs a plain message with a
 * header that appends an HTML "details" link. The link templates hold a placeholder that each
 * builder swaps for a page anchor or an external report address.
 */
package com.renvalor.heaphero.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.Severity;

public class RCAReportItemFactoryHH {

    /**
     * Placeholder token inside the link templates; each builder replaces it with the real target.
     */
    public static final String PAGE_URL = "pageURL";
    public static final String SAME_PAGE_HYPERLINK = "</i>&nbsp;To see the details <a href=\"" + PAGE_URL + "\""
            + "style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
    /**
     * Same as the same-page link, except target="_blank" opens the details in a new browser tab.
     */
    public static final String NEW_PAGE_HYPERLINK = "</i>&nbsp;To see the details <a href=\"" + PAGE_URL + "\""
            + "target=\"_blank\" " + "style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";

    public static ProblemCountDescription buildMemoryLeakItem(String objectName, ProblemPrinter rcaReport) {
        String detailedText = new StringBuilder(objectName).append(" object might be causing memory leak.").toString();
        // Points the link at the large-objects anchor on the current report page.
        String hyperlink = SAME_PAGE_HYPERLINK.replace(PAGE_URL, "#large-objects");
        String headerDescription = new StringBuilder(detailedText).append(hyperlink).toString();

        // Only the header carries the link; the other four text slots get the plain message.
        return rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_LEAK, detailedText, headerDescription, detailedText, detailedText, detailedText);
    }

    public static ProblemCountDescription buildMATMemoryLeakItem(String errorMsg, ProblemPrinter rcaReport) {
        // Uses the error message unchanged for all five text slots, with no link added.
        return rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_LEAK, errorMsg, errorMsg, errorMsg, errorMsg, errorMsg);
    }

    public static ProblemCountDescription buildFTProblems(Problem ftProblem, ProblemPrinter rcaReport, String ftReportURL) {

        String detailedText = ftProblem.getDescription();
        // Appends "&s=t" to the given report address, so the address must already contain a query
        // string for this to form a valid parameter.
        String hyperlink = NEW_PAGE_HYPERLINK.replace(PAGE_URL, ftReportURL+ "&s=t");
        String headerDescription = new StringBuilder(detailedText).append(hyperlink).toString();
        // Severity comes from the problem's own level, while the pattern is fixed at memory leak.
        Severity severity = Severity.getSeverity(ftProblem.getLevel());

        return rcaReport.buildProblemCountDescription(severity, Pattern.MEMORY_LEAK, detailedText, headerDescription, detailedText, detailedText, detailedText);
    }
}
