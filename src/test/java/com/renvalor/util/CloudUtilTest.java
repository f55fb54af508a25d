/*
 * Sets the receiver properties and checks that report links are moved to the dashboard host.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CloudUtilTest {

	@AfterEach
	void clearRoles() {
		// Cleared after each test so the receiver role does not leak into other tests.
		System.clearProperty("receiverInstance");
		System.clearProperty("dashboardHostURL");
	}

	@Test
	void aReceiverHandsOutLinksToTheDashboard() {
		String url = "http://10.0.0.5:8080/my-gc-report?p=abc";
		// Without the property, this instance is not a receiver.
		assertFalse(CloudUtil.isReceiverInstance());
		System.setProperty("receiverInstance", "true");
		System.setProperty("dashboardHostURL", "https://dash.example/");
		// Scheme, host and port are replaced while the path and query stay; the dashboard URL's
		// trailing slash is not doubled.
		assertEquals("https://dash.example/my-gc-report?p=abc", CloudUtil.replaceHost(url));
		// The prefix drops the trailing slash.
		assertEquals("https://dash.example", CloudUtil.getCloudReportPrefix("http://10.0.0.5:8080"));
	}
}
