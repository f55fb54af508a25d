/*
 * Checks how Threshold.value picks a number. A system property threshold.NAME.app wins over
 * threshold.NAME, which wins over the built-in default, and a setting that is not a number falls
 * back to the default. The three properties used are cleared after each test.
 */
package com.renvalor.entity.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class ThresholdTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest();

	@AfterEach
	void clearSettings() {
		// All three properties are cleared, whichever the test set, so no setting carries into
		// another test.
		System.clearProperty("threshold.GC_THROUGHPUT_PERCENTAGE");
		System.clearProperty("threshold.CPU_PERCENTAGE");
		System.clearProperty("threshold.CPU_PERCENTAGE.billing");
	}

	@Test
	void appSettingWinsOverAllAppsSettingWhichWinsOverDefault() {
		System.setProperty("threshold.CPU_PERCENTAGE", "70");
		System.setProperty("threshold.CPU_PERCENTAGE.billing", "95.5");

		assertEquals(95.5f, Threshold.CPU_PERCENTAGE.value("billing", request));
		assertEquals(70f, Threshold.CPU_PERCENTAGE.value("orders", request));
		// With no application given, the all-apps setting applies.
		assertEquals(70f, Threshold.CPU_PERCENTAGE.value(request));
		// A setting for one metric leaves the others at their defaults.
		assertEquals(80f, Threshold.MEMORY_PERCENTAGE.value("billing", request));
	}

	@Test
	void settingThatIsNotANumberIsIgnored() {
		System.setProperty("threshold.GC_THROUGHPUT_PERCENTAGE", "high");

		// The unparsable value "high" leaves the default of 98.
		assertEquals(98f, Threshold.GC_THROUGHPUT_PERCENTAGE.value("billing", request));
	}
}
