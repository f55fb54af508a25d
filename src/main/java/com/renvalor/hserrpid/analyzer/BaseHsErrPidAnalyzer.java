/*
 * Wraps each analyzer's check so that a failure or its timing never reaches the caller. analyze
 * runs doAnalyze, logs any exception instead of rethrowing it, and always logs the elapsed
 * milliseconds. A failing analyzer therefore leaves whatever reasons it had already added, and the
 * orchestrator's loop goes on to the next analyzer.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseHsErrPidAnalyzer implements HsErrPidAnalyzer {
    protected final static Logger s_logger = LogManager.getLogger(BaseHsErrPidAnalyzer.class);

    /**
     * Subclasses read the parsed data and append crash reasons to the shared result; they may
     * throw.
     */
    public abstract void doAnalyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrPidAnalysisResult);

    @Override
    public void analyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrPidAnalysisResult) {
        long startTime = System.currentTimeMillis();
        try {
            doAnalyze(hsErrPid, hsErrPidAnalysisResult);
        } catch (Exception e) {
            s_logger.error("Failed to analyze: "+ ExceptionUtil.getDetails(e));
        } finally {
            // This runs in finally, so the time is logged for failed runs too.
            s_logger.info(this.getClass()+" took: "+(System.currentTimeMillis() - startTime)+" (ms)");
        }
    }
}
