/*
 * Stateless factory for CrashReason. One overload takes the fixed text of each ReasonType through
 * defaultText; the other fills a caller's template with values from the parsed crash file and its
 * analysis result.
 */
package com.renvalor.hserrpid.util;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.util.TextBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the crash reasons of an hs_err analysis.
 */
public class YCrashUtil {

	/**
	 * @return a reason of this type with the type's own text from ReasonType, as it stands
	 *         (COMPILED_CODE_CRASH and VM_THREAD have none, so their text is null)
	 */
	public static CrashReason buildCrashReason(ReasonType reasonType) {
		return new CrashReason(reasonType, defaultText(reasonType));
	}

	/**
	 * @return a reason of this type whose text is text with its placeholders filled:
	 *         @{hsErrPid.*} from the parsed file and @{hsErrResult.*} from the analysis result
	 */
	public static CrashReason buildCrashReason(ReasonType reasonType, String text, HsErrPid hsErrPid, HsErrPidAnalysisResult hsErrResult) {
		// The keys hsErrPid and hsErrResult are the roots that the template placeholders name, so
		// renaming one breaks every template that uses it.
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("hsErrPid", hsErrPid);
		inputMap.put("hsErrResult", hsErrResult);
		// A null template stays null instead of reaching TextBuilder.
		return new CrashReason(reasonType, text == null ? null : TextBuilder.buildText(text, inputMap));
	}

	private static String defaultText(ReasonType reasonType) {
		switch (reasonType) {
		case COMPILER_THREAD_CRASH:
			return ReasonType.COMPILER_THREAD_CRASH_TEXT;
		case NATIVE_CODE_CRASH:
			return ReasonType.NATIVE_CODE_CRASH_TEXT;
		case STACK_OVERFLOW_CRASH:
			return ReasonType.STACK_OVERFLOW_TEXT;
		case VM_OPERATION_GC:
			return ReasonType.VM_OPERATION_GC_TEXT;
		// Every other type gets null text.
		default:
			return null;
		}
	}
}
