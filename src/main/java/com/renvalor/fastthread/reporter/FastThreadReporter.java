/*
 * Contract for rendering an AnalysisResult as a report string, optionally under a name.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;

public interface FastThreadReporter {
    public String report(AnalysisResult result);

    public String report(AnalysisResult result, String reportName);
}
