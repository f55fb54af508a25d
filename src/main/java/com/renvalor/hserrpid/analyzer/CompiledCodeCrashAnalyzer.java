/*
 * Records a compiled-code crash when the problematic frame has type J. J is a different constant
 * from C and V, so for one crash file this reason and NativeCodeCrashAnalyzer's reason never both
 * appear.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.util.YCrashUtil;

public class CompiledCodeCrashAnalyzer extends BaseHsErrPidAnalyzer{
    @Override
    public void doAnalyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult) {
        // With no frame type there is nothing to classify, so the result is left unchanged.
        if(hsErrPid.getProblematicFrameType()==null){
            return;
        }
        FrameType frameType = hsErrPid.getProblematicFrameType();
        if(FrameType.J.equals(frameType)){
            // COMPILED_CODE_CRASH has no text of its own.
            CrashReason crashReason = YCrashUtil.buildCrashReason(ReasonType.COMPILED_CODE_CRASH);
            hsErrResult.addCrashReason(crashReason);
        }
    }
}
