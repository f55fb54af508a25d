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
        // If no frame type was parsed, nothing is added.
        if(hsErrPid.getProblematicFrameType()==null){
            return;
        }
        FrameType frameType = hsErrPid.getProblematicFrameType();
        if(FrameType.J.equals(frameType)){
            // Uses the four-argument builder, which also gets the parsed data and the result,
            // unlike the one-argument form used elsewhere.
            CrashReason crashReason = YCrashUtil.buildCrashReason(ReasonType.COMPILER_THREAD_CRASH, ReasonType.COMPILER_THREAD_CRASH_TEXT, hsErrPid, hsErrResult);
            hsErrResult.addCrashReason(crashReason);
        }
    }
}
