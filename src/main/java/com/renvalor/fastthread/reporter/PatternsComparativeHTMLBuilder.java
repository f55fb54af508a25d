/*
 * Builds the HTML fragments for the comparative multi-dump report's pattern sections and keeps
 * them in public fields for a page to read. buildContent creates one ProblemPrinter, configured by
 * whether the request may see premium features, and passes it to every section builder so it
 * collects problems across all sections. The shared pc field then exposes those counts. Every
 * field stays null until buildContent runs.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import javax.servlet.http.HttpServletRequest;

public class PatternsComparativeHTMLBuilder {
    public String threadMillFireContent;
    public String threadMillContent;
    public StringBuilder additivesContent;
    public String continuedWaitingContent;
    public String continuedTimedWaitingContent;
    public String atherosclerosisContent;
    public ProblemPrinter pc;
    public void buildContent(MultiDumpAnalysisResult multiDumpAnalysisresult, HttpServletRequest request) {
        // A fresh printer on every call drops counts gathered by any earlier call.
        pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
        FastThreadComparativeHTMLReporter multiDumpReporter = new FastThreadComparativeHTMLReporter();

        threadMillFireContent= SameStateThreadsHTMLBuilder.toThreadMillFireContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
        threadMillContent = SameStateThreadsHTMLBuilder.toThreadMillContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
        // The only section built by a FastThreadComparativeHTMLReporter instance, and the only one
        // kept as a StringBuilder.
        additivesContent = multiDumpReporter.toAdditivesContent(multiDumpAnalysisresult.getNewlyBlockedThreads(), pc, request);
        continuedWaitingContent= SameStateThreadsHTMLBuilder.toContinuedWaitingContent(multiDumpAnalysisresult.getWaitingThreads(), pc, request);
        continuedTimedWaitingContent= SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(multiDumpAnalysisresult.getTimedWaitingThreads(), pc, request);
        // Receives the whole multi-dump result rather than one thread list like the sections
        // above.
        atherosclerosisContent = SameStateThreadsHTMLBuilder.toAtherosclerosisContent(multiDumpAnalysisresult, pc, request);
    }
}
