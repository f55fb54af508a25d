/*
 * Builds one analysis result for a parsed crash file. It first stores the parsed data, the file
 * path, the original name and the JRE version, then runs five analyzers in a fixed order against
 * that same result. Each analyzer may add a reason, so one file can collect several reasons.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

import java.util.ArrayList;
import java.util.List;

public class HsErrPidAnalysisOrchestrator {

    /**
     * completeSourceFileName becomes the file path, and fileName becomes the original file name.
     */
    public static HsErrPidAnalysisResult analyze(final HsErrPid hsErrPid, final String completeSourceFileName, final String fileName) {
        final HsErrPidAnalysisResult hsErrResult=new HsErrPidAnalysisResult();
        hsErrResult.setParsedData(hsErrPid);
        hsErrResult.setFilePath(completeSourceFileName);
        hsErrResult.setOrignalFileName(fileName);
        // The version is computed before the analyzers so they can use it; compute returns null if
        // parsing fails.
        hsErrResult.setJreVersion(JREVersionComputer.compute(hsErrPid));

        final List<HsErrPidAnalyzer> detectors=new ArrayList<HsErrPidAnalyzer>();
        detectors.add(new CompilerThreadCrashAnalyzer());
        detectors.add(new StackOverflowAnalyzer());
        detectors.add(new VMThreadCrashAnalyzer());
        detectors.add(new CompiledCodeCrashAnalyzer());
        detectors.add(new NativeCodeCrashAnalyzer());

        // Reasons are added in list order. Because BaseHsErrPidAnalyzer catches exceptions, every
        // analyzer runs even if an earlier one throws.
        for(HsErrPidAnalyzer hsErrPidAnalyzer : detectors){
            hsErrPidAnalyzer.analyze(hsErrPid, hsErrResult);
        }
        return hsErrResult;
    }
}
