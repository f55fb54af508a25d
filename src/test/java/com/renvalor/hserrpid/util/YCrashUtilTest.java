package com.renvalor.hserrpid.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

import org.junit.jupiter.api.Test;

class YCrashUtilTest {

	@Test
	void placeholdersAreFilledFromTheParsedFileAndTheResult() {
		HsErrPid hsErrPid = new HsErrPid();
		hsErrPid.setProblematicFrame("C  [libnative.so+0x1a2b]  crash_here+0x10");
		HsErrPidAnalysisResult result = new HsErrPidAnalysisResult();
		result.setJreVersion("1.8.0_05-b13");

		CrashReason compiler = YCrashUtil.buildCrashReason(ReasonType.COMPILER_THREAD_CRASH, ReasonType.COMPILER_THREAD_CRASH_TEXT, hsErrPid, result);
		CrashReason nativeCode = YCrashUtil.buildCrashReason(ReasonType.NATIVE_CODE_CRASH, ReasonType.NATIVE_CODE_CRASH_TEXT, hsErrPid, result);

		assertEquals(ReasonType.COMPILER_THREAD_CRASH, compiler.getReasonType());
		assertEquals(ReasonType.COMPILER_THREAD_CRASH_TEXT.replace("@{hsErrResult.jreVersion}", "1.8.0_05-b13"), compiler.getText());
		assertEquals("It looks application crashed in native code. Try to debug the native code C  [libnative.so+0x1a2b]  crash_here+0x10",
				nativeCode.getText());
	}

	@Test
	void typeAloneGivesTheTypesOwnTextOrNone() {
		assertEquals(ReasonType.STACK_OVERFLOW_TEXT, YCrashUtil.buildCrashReason(ReasonType.STACK_OVERFLOW_CRASH).getText());
		assertEquals(ReasonType.VM_OPERATION_GC_TEXT, YCrashUtil.buildCrashReason(ReasonType.VM_OPERATION_GC).getText());
		assertNull(YCrashUtil.buildCrashReason(ReasonType.VM_THREAD).getText());
		assertEquals(ReasonType.VM_THREAD, YCrashUtil.buildCrashReason(ReasonType.VM_THREAD).getReasonType());
	}
}
