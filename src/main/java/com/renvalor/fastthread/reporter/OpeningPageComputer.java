/*
 * Picks the JSP URL a multi-dump report opens on, and records on the result whether any problem or
 * warning was found. find combines two checks: whether the comparative view's ProblemPrinter
 * counted any problem or warning entries, and which individual dump counted the most. If only the
 * comparative view has issues it opens the multi-dump page; otherwise it opens the most troubled
 * dump, or dump 1 when nothing was found. On an exception it logs the error and falls back to the
 * multi page when there are no per-dump results, and to dump 1 otherwise.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpeningPageComputer {
    private static final Logger s_logger = LogManager.getLogger(OpeningPageComputer.class);
    //takes a decision on which page to return, in the cases of multiple dump, multiple individual report
    public static String find (MultiDumpAnalysisResult multiDumpResult) {
        try {
            boolean isComparativeSerious = isComparativeSerious(multiDumpResult);
            int mostTroubledDumpId = getDumpIdWithSeriousProblems(multiDumpResult);
            // NONE (-1) here means no individual dump had a single problem or warning entry.
            boolean isIndividualSerious = mostTroubledDumpId != OpeningPageComputer.NONE;
            if (!isComparativeSerious && !isIndividualSerious ) { //no need to show individual/comparative view
                //should be the first individual report
                String url = "/ft-thread-report.jsp?dumpId=1";
                s_logger.info("No errors in comparative dumps and individual dumps" + url);
                multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.FALSE);
                return url;
            }
            if (!isComparativeSerious && isIndividualSerious) {
                String url = "/ft-thread-report.jsp?dumpId=" + mostTroubledDumpId;
                multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.TRUE);
                s_logger.info("No errors in comparative dumps and errors in individual dumps" + url);
                return url;
            }
            if (isComparativeSerious && !isIndividualSerious) {
                s_logger.info("Errors in comparative dumps and no errors in individual dumps" + "/ft-thread-report-multi.jsp");
                multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.TRUE);
                return "/ft-thread-report-multi.jsp";
            }
            // When both views have issues, the individual dump takes precedence over the
            // comparative page and gets the same URL as the individual-only case.
            if (isComparativeSerious && isIndividualSerious) {
                String url = "/ft-thread-report.jsp?dumpId=" + mostTroubledDumpId;
                multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.TRUE);
                s_logger.info("Errors in comparative dumps and errors in individual dumps" + url);
                return url;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute display order: " + ExceptionUtil.getDetails(e));
        }
        // Reached only after an exception, because the four branches above cover every combination
        // of the two flags.
        if (multiDumpResult.getAnalysisResults() == null || multiDumpResult.getAnalysisResults().size() == 0) {
            return "/ft-thread-report-multi.jsp";
        } else {
            return "/ft-thread-report.jsp?dumpId=1";
        }
    }

    private static boolean isComparativeSerious (MultiDumpAnalysisResult multiDumpResult) {
        ProblemPrinter pc = multiDumpResult.getComparativeHtmlContent().pc;
        // Adds the number of distinct map entries, not their values, so one problem type hit many
        // times counts as 1.
        if (pc.getProblemCountMap().size() + pc.getWarningCountMap().size() > 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the 1-based position of the dump with the most problem plus warning entries, or NONE
     * if every dump has zero. Ties keep the earliest dump because the comparison is strict.
     * Example: counts [0, 3, 3, 1] give 2, since index 1 raises the max from -1 to 3 and index 2
     * does not exceed it.
     */
    public static int getDumpIdWithSeriousProblems(MultiDumpAnalysisResult comparativeAnalysisResult) {
        List<AnalysisResult> results =  comparativeAnalysisResult.getAnalysisResults();
        int mostTroubledDumpId = OpeningPageComputer.NONE;
        // Starting at -1 does not let empty dumps win; that is the job of the seriousProblemsCount
        // != 0 check.
        int maxSeriousProblemsCount =  OpeningPageComputer.NONE;
        for (int counter =0 ; counter < results.size(); counter++) {
            ProblemPrinter pc = comparativeAnalysisResult.getAnalysisResults().get(counter).getHtmlContent().pc;
            int seriousProblemsCount =  pc.getProblemCountMap().size() + pc.getWarningCountMap().size();
            if (seriousProblemsCount!=0 && maxSeriousProblemsCount < seriousProblemsCount) {
                maxSeriousProblemsCount = seriousProblemsCount;
                // Adding 1 turns the list index into the dumpId used in report URLs, so the first
                // dump is dumpId=1.
                mostTroubledDumpId=counter+1;
            }
        }
        return mostTroubledDumpId;
    }

    /**
     * Sentinel returned by getDumpIdWithSeriousProblems when no dump qualifies; find compares
     * against it.
     */
    public static int NONE = -1;

}
