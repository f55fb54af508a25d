/*
 * Records a native-code crash when the problematic frame type is C or V.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.util.YCrashUtil;

public class NativeCodeCrashAnalyzer extends BaseHsErrPidAnalyzer{

    @Override
    public void doAnalyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult) {
        // A null frame type adds nothing.
        if (hsErrPid.getProblematicFrameType() == null) {
            return;
        }
        FrameType frameType = hsErrPid.getProblematicFrameType();
        // Only the enum type is passed to buildCrashReason, so no text or parsed data goes with
        // it.
        if (FrameType.C.equals(frameType) || FrameType.V.equals(frameType)) {
            hsErrResult.addCrashReason(YCrashUtil.buildCrashReason(ReasonType.NATIVE_CODE_CRASH));
        }
    }

}
