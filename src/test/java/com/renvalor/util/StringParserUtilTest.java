package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The cuts the rotated-file lookup, the S3 folder listing and the string dedup parser rely on.
 */
class StringParserUtilTest {

	@Test
	void cutsAtLastToken() {
		assertEquals("/d/gc.log", StringParserUtil.ploughBeforeLastIndex("/d/gc.log.3", ".", 1));
		assertEquals("3", StringParserUtil.ploughFromLast("/d/gc.log.3", ".", 1));
		assertEquals("ycrash/ou/2024/", StringParserUtil.ploughTillLastIndex("ycrash/ou/2024/gc.json", "/", 1));
		assertNull(StringParserUtil.ploughFromLast("gclog", ".", 1));
	}

	@Test
	void ploughStrictNeedsBothMarkers() {
		String ms = "[gc,stringdedup] Total Exec: 206/22.364ms, Idle: 206/10.1ms";
		String secs = "[gc,stringdedup] Total Exec: 9/0.5secs, Idle: 9/3.2secs";
		assertEquals("22.364", StringParserUtil.ploughStrict(ms, "/", 1, "ms,"));
		assertNull(StringParserUtil.ploughStrict(secs, "/", 1, "ms,"));
		assertEquals("0.5", StringParserUtil.ploughStrict(secs, "/", 1, "secs,"));
	}
}
