/*
 * Records a stack-overflow crash when the problematic frame text mentions an overflow.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.util.YCrashUtil;

public class StackOverflowAnalyzer extends BaseHsErrPidAnalyzer {
    @Override
    public void doAnalyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult) {
        if (hsErrPid.getProblematicFrameType() == null) {
            return;
        }
        String frame = hsErrPid.getProblematicFrame();
        // This is a case-sensitive substring test, so "overflow" in lower case does not match.
        if(frame.contains("OVERFLOW")){
            hsErrResult.addCrashReason(YCrashUtil.buildCrashReason(ReasonType.STACK_OVERFLOW_CRASH));
        }
    }

}
