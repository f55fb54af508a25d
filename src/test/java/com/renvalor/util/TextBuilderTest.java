package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * @{key} placeholders, including dotted keys read through getters.
 */
class TextBuilderTest {

	public static class CauseData {
		public String getTotalTime() {
			return "1 sec 200 ms";
		}

		public String getGcCauseType() {
			return "Allocation Failure";
		}
	}

	@Test
	void fillsPlainAndDottedKeys() {
		Map<String, Object> inputMap = new HashMap<>();
		inputMap.put("gcCauseDisplayData", new CauseData());
		inputMap.put("hsErrPid.problematicFrame", "C  [libc.so.6+0x1234]");
		inputMap.put("genType", "Young Gen");
		inputMap.put("price", "$5");

		String text = TextBuilder.buildText("@{gcCauseDisplayData.totalTime} by '@{gcCauseDisplayData.gcCauseType}'; "
				+ "@{hsErrPid.problematicFrame}; @{genType}/@{genType}; @{price}", inputMap);

		assertEquals("1 sec 200 ms by 'Allocation Failure'; C  [libc.so.6+0x1234]; Young Gen/Young Gen; $5", text);
	}

	@Test
	void nullValueIsEmptyAndUnknownKeyStays() {
		Map<String, Object> inputMap = new HashMap<>();
		inputMap.put("title", null);
		inputMap.put("data", new CauseData());

		assertEquals("[] @{location} @{data.nothing}", TextBuilder.buildText("[@{title}] @{location} @{data.nothing}", inputMap));
	}
}
