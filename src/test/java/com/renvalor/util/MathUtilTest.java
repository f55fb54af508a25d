package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Native thread and lock ids in hex become decimal, so that ids written either way can be matched.
 */
class MathUtilTest {

	@Test
	void convertsHexWithOrWithoutPrefix() {
		assertEquals("31339", MathUtil.convertHexToDecimal("0x7a6b"));
		assertEquals("31339", MathUtil.convertHexToDecimal(" 7A6B "));
		assertEquals("18446744073709551615", MathUtil.convertHexToDecimal("0xffffffffffffffff"));
		assertNull(MathUtil.convertHexToDecimal("n/a"));
		assertNull(MathUtil.convertHexToDecimal(null));
	}
}
