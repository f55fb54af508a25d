/*
 * Builds a crash reason from an empty HsErrPid and a result holding only a JRE version, and checks
 * that the version fills the text placeholder.
 */
package com.renvalor.hserrpid.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

import org.junit.jupiter.api.Test;

/**
 * The compiler-crash reasons fill their text from the analysis; the job's crash file (a native crash) gives none.
 */
class YCrashUtilTest {

	@Test
	void placeholdersAreFilledFromTheAnalysis() {
		HsErrPid hsErrPid = new HsErrPid();
		HsErrPidAnalysisResult result = new HsErrPidAnalysisResult();
		result.setJreVersion("1.8.0_05-b13");

		CrashReason compiler = YCrashUtil.buildCrashReason(ReasonType.COMPILER_THREAD_CRASH, ReasonType.COMPILER_THREAD_CRASH_TEXT, hsErrPid, result);

		assertEquals(ReasonType.COMPILER_THREAD_CRASH, compiler.getReasonType());
		// The expected text is derived from the same constant, so the test pins the substitution
		// and not the wording.
		assertEquals(ReasonType.COMPILER_THREAD_CRASH_TEXT.replace("@{hsErrResult.jreVersion}", "1.8.0_05-b13"), compiler.getText());
	}
}
