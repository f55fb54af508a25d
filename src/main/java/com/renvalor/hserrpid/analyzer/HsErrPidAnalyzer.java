/*
 * Contract for one crash check: read the parsed data, then add findings to the shared result.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

public interface HsErrPidAnalyzer {
    void analyze(final HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult);
}
