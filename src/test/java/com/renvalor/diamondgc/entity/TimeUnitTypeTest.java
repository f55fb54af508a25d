/*
 * Checks that TimeUnitType.format keeps values of 1000 and above, rounding only to two decimals,
 * and that two minutes come out as 120000 ms.
 */
package com.renvalor.diamondgc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeUnitTypeTest {

	@Test
	void formatKeepsValuesOfAThousandAndMore() {
		assertEquals(5000.0, TimeUnitType.format(5000));
		assertEquals(1234.57, TimeUnitType.format(1234.5678));
		assertEquals(120000.0, TimeUnitType.normalizeToMilliSeconds(2, TimeUnitType.MINUTE));
	}
}
