/*
 * Builds the HTML fragments for one dump's pattern sections, chosen by threadDumpId, and stores
 * them in public fields. buildContent creates a single ProblemPrinter and hands it to every
 * section call, so it accumulates problems and warnings for the whole dump. The reporters are
 * constructed from the HTTP session and fetch the dump's result by id. Leprechaun trap and traffic
 * jam come back as maps of lists rather than StringBuilders.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PatternsHTMLBuilder {
    public StringBuilder resourceConsumptionContent;
    public StringBuilder topMethodsContent;
    public StringBuilder circularDeadlockContent;
    public StringBuilder deadlockContent;
    public Map<String, List<String>> leprechaunTrapContent;
    public StringBuilder athleteContent;
    public StringBuilder rsiContent;
    public StringBuilder scavengerContent;
    public StringBuilder weblogicThreadStatesContent;
    public Map<String, List<String>>  trafficJamContent;
    public StringBuilder executionStatsLOCContent;
    public StringBuilder nomadContent;
    public StringBuilder lengthyContent;
    public StringBuilder exceptionContent;
    public ProblemPrinter pc;
    public void buildContent(HttpSession session, int threadDumpId, HttpServletRequest request) {
        pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
        FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(session);
        ExecutionStatsHTMLReporter eReporter = new ExecutionStatsHTMLReporter(session);

        resourceConsumptionContent = reporter.buildResourceConsumptionContent(threadDumpId, pc, request);
        topMethodsContent = reporter.toTopMethodsContent(threadDumpId, pc, request);
        // The two deadlock sections get their lists from reporter.getResult(threadDumpId), while
        // the other sections receive only the id.
        circularDeadlockContent = reporter.toCircularDeadLocksContent(
                reporter.getResult(threadDumpId).getCircularDeadLocks(), threadDumpId, pc, request);
        deadlockContent = reporter.toDeadLocksContent(reporter.getResult(threadDumpId).getDeadLocks(), threadDumpId, pc, request);
        leprechaunTrapContent = reporter.toLeprechaunTrapContent(threadDumpId, pc, request);
        // This call must stay after leprechaunTrapContent is assigned, because the nomad section
        // is built from that map.
        nomadContent = reporter.toNoMadContent(threadDumpId, leprechaunTrapContent, pc, request);
        athleteContent = reporter.toAthleteContent(threadDumpId, pc, request);
        rsiContent = reporter.toRepeatingStackTraceContent(threadDumpId, pc, request);
        scavengerContent = reporter.toGCThreadsContent(threadDumpId, pc, request);
        trafficJamContent = reporter.buildTransitiveNodes(threadDumpId, pc, request);
        executionStatsLOCContent = eReporter.buildLOCContent(threadDumpId, pc, request);
        lengthyContent = reporter.buildLengthyContent(threadDumpId, pc, request);
        weblogicThreadStatesContent = reporter.toWeblogicThreadStatesContent(threadDumpId, pc, request);
        exceptionContent = reporter.toExceptionContent(threadDumpId, pc, request);
    }

    /**
     * Callers read the printer's counts through this getter. A printer passed to setPc before
     * buildContent is replaced when buildContent runs.
     */
    public ProblemPrinter getPc() {
        return pc;
    }

    public void setPc(ProblemPrinter pc) {
        this.pc = pc;
    }
}
