package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The cut the string dedup parser relies on: both markers must be found.
 */
class StringParserUtilTest {

	@Test
	void ploughStrictNeedsBothMarkers() {
		String ms = "[gc,stringdedup] Total Exec: 206/22.364ms, Idle: 206/10.1ms";
		String secs = "[gc,stringdedup] Total Exec: 9/0.5secs, Idle: 9/3.2secs";
		assertEquals("22.364", StringParserUtil.ploughStrict(ms, "/", 1, "ms,"));
		assertNull(StringParserUtil.ploughStrict(secs, "/", 1, "ms,"));
		assertEquals("0.5", StringParserUtil.ploughStrict(secs, "/", 1, "secs,"));
	}
}
