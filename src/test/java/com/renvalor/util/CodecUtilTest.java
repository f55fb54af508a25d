package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Values sent base64 in query strings and storage keys come back unchanged.
 */
class CodecUtilTest {

	@Test
	void roundTripsQueryValues() {
		// DeleteReportServlet: Integer.valueOf(base64Decode(userId))
		assertEquals(Integer.valueOf(42), Integer.valueOf(CodecUtil.base64Decode(CodecUtil.base64Encode("42"))));
		assertEquals("GC_EASY", CodecUtil.base64Decode(CodecUtil.base64Encode("GC_EASY")));

		String path = "/up/shared/2024/1/2/--gc~ü?.log--1-2-3-ab";
		String encoded = CodecUtil.base64Encode(path);
		assertFalse(encoded.contains("+") || encoded.contains("/"));
		assertEquals(path, CodecUtil.base64Decode(encoded));
	}

	@Test
	void decodesStandardAlphabetAndPlusTurnedIntoSpace() {
		assertEquals("??>", CodecUtil.base64Decode("Pz8+"));
		assertEquals("??>", CodecUtil.base64Decode("Pz8 "));
		assertThrows(IllegalArgumentException.class, () -> CodecUtil.base64Decode("not base64!"));
	}

	@Test
	void md5HexIsLowerCaseHex() {
		assertEquals("5f4dcc3b5aa765d61d8327deb882cf99", CodecUtil.md5Hex("password"));
	}
}
