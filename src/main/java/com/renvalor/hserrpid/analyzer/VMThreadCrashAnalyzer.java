/*
 * Classifies crashes on VM-internal threads by thread name, and for the VM thread also by the
 * running operation. At most one reason is added per call.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.util.YCrashUtil;

public class VMThreadCrashAnalyzer extends BaseHsErrPidAnalyzer{
    @Override
    public void doAnalyze(HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult) {
        if(hsErrPid.getCurrentThread()==null || hsErrPid.getCurrentThread().getName()==null){
            return;
        }
        String threadName = hsErrPid.getCurrentThread().getName();

        // A GC worker thread always means a GC crash; the return keeps VM_THREAD from also being
        // added.
        if(threadName.contains("GCThread") || threadName.contains("GCTaskThread")){
            hsErrResult.addCrashReason(YCrashUtil.buildCrashReason(ReasonType.VM_OPERATION_GC));
            return;
        }

        if(threadName.contains("VMThread")){
            String VMOperation = hsErrPid.getVMOperation();
            // All three checks are case-sensitive, so "GenCollectForAllocation" is listed
            // separately: it contains neither "generation" nor the lower-case "allocation".
            if(VMOperation != null && (VMOperation.contains("generation") || VMOperation.contains("GenCollectForAllocation") || VMOperation.contains("allocation"))){
                hsErrResult.addCrashReason(YCrashUtil.buildCrashReason(ReasonType.VM_OPERATION_GC));
                return;
            }
            // Reached when the operation is null or not GC-related. Thread names that match
            // neither branch add nothing.
            hsErrResult.addCrashReason(YCrashUtil.buildCrashReason(ReasonType.VM_THREAD));
        }
    }

}
