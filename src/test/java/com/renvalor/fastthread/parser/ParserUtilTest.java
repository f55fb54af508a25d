/*
 * Pins ParserUtil's substring helpers: each cuts text between, after or before markers, with an
 * offset past the marker. Each returns null instead of throwing when the input or a marker is
 * missing.
 */
package com.renvalor.fastthread.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ParserUtilTest {

	@Test
	void ploughCutsBetweenMarkersAndGivesNullWhenOneIsMissing() {
		assertEquals("b", ParserUtil.plough("a (b) c", "(", 1, ")"));
		assertNull(ParserUtil.plough("a (b c", "(", 1, ")"));
		assertNull(ParserUtil.plough("a b) c", "(", 1, ")"));
		assertNull(ParserUtil.plough(null, "(", 1, ")"));
		// "average:" is 8 characters long, so offset 8 starts right after it and keeps the leading
		// space.
		assertEquals(" 0.11, 0.19", ParserUtil.plough("top load average: 0.11, 0.19", "average:", 8));
		// Searching for "(" from index 6 of "(a) (b) (c)" finds index 8, so the third pair gives
		// "c".
		assertEquals("c", ParserUtil.plough("(a) (b) (c)", 6, "(", 1, ")"));
		assertEquals("12", ParserUtil.ploughFromStart("12%", "%"));
		assertNull(ParserUtil.ploughFromStart("12", "%"));
		assertEquals("a.b", ParserUtil.ploughBeforeLastIndex("a.b.json", ".json", 5));
		assertEquals("c", ParserUtil.ploughFromLast("a/b/c", "/", 1));
		assertEquals("100M ", ParserUtil.ploughFromLast("16G used (3G wired), 100M unused.", "), ", 3, "unused"));
	}
}
