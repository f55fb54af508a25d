/*
 * Numbers report sections as it opens them in the shared output buffer, and records overheads that
 * exceed the current section's threshold. startSection ends the previous section, then writes a
 * horizontal rule and a collapsed header with id Section-N. criticalCheck compares an overhead,
 * taken as a percentage of total object size, against that threshold and adds a table row; the
 * first such row in a section is preceded by a linked title row. prependToMainOutputBuf, called
 * once the sections are written, inserts the collected table at the start of the output.
 */
package com.renvalor.heaphero.superpower.report;

import com.renvalor.heaphero.superpower.util.MemNumFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;

class CriticalChecker {

    private final MemNumbers memNums;

    private final MemNumFormatter mf;

    private final FormattedOutputBuffer b;
    private final ElementFormatter f;
    private final FormattedOutputBuffer csb;

    private final ArrayList<String[]> critIssues;

    private String curSection;
    private String curIssue;
    private String curSectionId;
    private int curSectionNum;
    private int curSubsectionNum;
    private double curCriticalLevelInPercent;
    private boolean criticalIssuesInCurSectionFound;

    private static final String DASH_SEPARATOR = "\n---------------------------------------------------\n";

    CriticalChecker(FormattedOutputBuffer b, ElementFormatter f, MemNumbers memNums, MemNumFormatter mf) {
        this.memNums = memNums;
        this.mf = mf;
        this.b = b;
        this.f = f;
        csb = new FormattedOutputBuffer();
        critIssues = new ArrayList<>();
        // Header row; because it is added here, the list is never empty and the isEmpty test in
        // prependToMainOutputBuf always passes.
        critIssues.add(new String[] {"Overhead", "Problem"});
    }
    
    void startSection(String sectionName, String issueName, double criticalLevelInPercent) {
        if (curSectionNum > 0) b.endSection();
        ++curSectionNum;
        curSubsectionNum = 0;
        curSection = curSectionNum + ". " + sectionName;
        curIssue = issueName;
        curSectionId = "Section-" + curSectionNum;
        curCriticalLevelInPercent = criticalLevelInPercent;
        criticalIssuesInCurSectionFound = false;
        b.horizLine();
        b.startCollapsedSection(f.formatSectionHeader(curSection, curSectionId));
    }
    
    void startSection(String sectionName) {
        startSection(sectionName, "", 0.0);
    }
    
    void startSubsection(String header) {
        ++curSubsectionNum;
        b.startSubsection(f.formatSectionHeader(header, ""));
    }

    void criticalCheck(long ovhd, String issueQualifier) {
        // Example: 30 MB of overhead in 200 MB total is 15%, reported only if the threshold is
        // below 15; the one-argument startSection sets the threshold to 0, so any positive
        // overhead counts.
        if ((double) ovhd / (double) memNums.totalObjSize * 100 <= curCriticalLevelInPercent) return;
        if (!criticalIssuesInCurSectionFound) {
            String secTitle =
                    f.link('#' + curSectionId, "Section " + curSection);
            critIssues.add(new String[] {secTitle});
            criticalIssuesInCurSectionFound = true;
        }
        critIssues.add(new String[] {mf.k(ovhd), curIssue + " " + issueQualifier});
    }

    void prependToMainOutputBuf() {
        if (!critIssues.isEmpty()) {
            csb.println(f.formatSectionHeader("MOST IMPORTANT ISSUES", ""));
            csb.printTable(critIssues, true);
            b.insert(0, csb.getOutput());
        }
    }

}
