package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThresholdLoaderTest {

	@AfterEach
	void clearSettings() {
		System.clearProperty("threshold.DEVICE_GENERIC_ERROR");
		System.clearProperty("threshold.DEVICE_GENERIC_ERROR.acme");
	}

	@Test
	void theOrgsSettingWinsOverTheSettingForAllAndItIsOffByDefault() {
		Org org = new Org();
		org.setOrgName("acme");
		assertFalse(ThresholdLoader.isDeviceGenericErrorEnabled(org));
		assertFalse(ThresholdLoader.isDeviceGenericErrorEnabled(null));
		System.setProperty("threshold.DEVICE_GENERIC_ERROR", "true");
		assertTrue(ThresholdLoader.isDeviceGenericErrorEnabled(org));
		assertTrue(ThresholdLoader.isDeviceGenericErrorEnabled(null));
		System.setProperty("threshold.DEVICE_GENERIC_ERROR.acme", "false");
		assertFalse(ThresholdLoader.isDeviceGenericErrorEnabled(org));
	}
}
