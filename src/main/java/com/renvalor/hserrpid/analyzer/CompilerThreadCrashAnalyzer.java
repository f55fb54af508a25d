/*
 * Records a compiler-thread crash when the crashing thread's name marks it as a JIT compiler or
 * adapter compiler thread.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.util.YCrashUtil;

public class CompilerThreadCrashAnalyzer extends BaseHsErrPidAnalyzer {
    @Override
    public void doAnalyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult) {
        // A missing thread or thread name adds no reason.
        if(hsErrPid.getCurrentThread()==null || hsErrPid.getCurrentThread().getName()==null){
            return;
        }
        String threadName = hsErrPid.getCurrentThread().getName();
        // This is a case-sensitive substring test; for example, "C2 CompilerThread0" matches
        // because it contains "CompilerThread".
        if(threadName.contains("CompilerThread") || threadName.contains("AdapterCompiler")){
            // Unlike the other analyzers, this one passes the text and both objects. The result
            // already holds the JRE version, because the orchestrator sets it before any analyzer
            // runs.
            CrashReason crashReason = YCrashUtil.buildCrashReason(ReasonType.COMPILER_THREAD_CRASH, ReasonType.COMPILER_THREAD_CRASH_TEXT, hsErrPid, hsErrResult);
            hsErrResult.addCrashReason(crashReason);
        }
    }

}
