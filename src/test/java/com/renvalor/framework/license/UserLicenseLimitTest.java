/*
 * Drives UserLicenseLimit the way LCFilter does, through static state. A feature string is parsed
 * by initLicenseLimitTypes and installed with setUserLicenseType, then init validates it and
 * accept is called for each request. Because the state is static, reset clears the type after
 * every test so one test's limit never leaks into the next. Concurrent limits count distinct
 * sessions, node-locked limits count distinct remote addresses, and a zero count makes init fail
 * and leaves an error message behind.
 */
package com.renvalor.framework.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The user limits as LCFilter reaches them: the licence feature parsed, init, then accept for each
 * request.
 */
class UserLicenseLimitTest {

	@AfterEach
	void reset() {
		UserLicenseLimit.setUserLicenseType(null);
	}

	/**
	 * The order matters: init checks the type that was set just before it.
	 */
	private static void install(String feature) throws IllegalAccessException {
		UserLicenseLimit.setUserLicenseType(UserLicenseLimit.initLicenseLimitTypes(feature));
		UserLicenseLimit.init();
	}

	private static boolean accept(HttpServletRequest request) throws IllegalAccessException {
		// Each call gets a fresh response; the tests only look at the return value or the thrown
		// exception.
		return UserLicenseLimit.accept(request, new MockHttpServletResponse());
	}

	private static MockHttpServletRequest fromAddress(String address) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(address);
		return request;
	}

	@Test
	void noLicenceTypeIsRefused() {
		// After reset the type is null, and accept refuses instead of letting the request through.
		assertThrows(IllegalAccessException.class, () -> accept(new MockHttpServletRequest()));
	}

	@Test
	void concurrentLimitCountsSessions() throws Exception {
		install("ENTERPRISE, CONCURRENT=1");
		MockHttpServletRequest first = new MockHttpServletRequest();
		MockHttpServletRequest second = new MockHttpServletRequest();

		// The second call on the same request counts as the same session, so a limit of 1 is only
		// exceeded when a different request arrives.
		assertTrue(accept(first));
		assertTrue(accept(first));
		IllegalAccessException refused = assertThrows(IllegalAccessException.class, () -> accept(second));
		assertEquals(ConcurrentLicense.LIMIT_MSG, refused.getMessage());
		assertTrue(ConcurrentLicense.isSessionWithInLimit(first));
		assertFalse(ConcurrentLicense.isSessionWithInLimit(second));
	}

	@Test
	void nodeLockedLimitCountsMachines() throws Exception {
		install("NODE_LOCKED=2");

		assertTrue(accept(fromAddress("10.0.0.1")));
		assertTrue(accept(fromAddress("10.0.0.2")));
		// A repeated address reuses its slot; only a third distinct address goes over the limit of
		// 2.
		assertTrue(accept(fromAddress("10.0.0.1")));
		IllegalAccessException refused = assertThrows(IllegalAccessException.class, () -> accept(fromAddress("10.0.0.3")));
		assertEquals(NodeLockedLicense.LIMIT_MSG, refused.getMessage());
	}

	@Test
	void limitWithoutCountFailsInit() throws Exception {
		UserLicenseLimit.setUserLicenseType(UserLicenseLimit.initLicenseLimitTypes("CONCURRENT=0"));

		// init throws, getInitializationErrMessage then reports ConcurrentLicense's message, and
		// accept keeps refusing afterwards.
		assertThrows(IllegalAccessException.class, UserLicenseLimit::init);
		assertEquals(ConcurrentLicense.INIT_ERR_MSG, UserLicenseLimit.getInitializationErrMessage());
		assertThrows(IllegalAccessException.class, () -> accept(new MockHttpServletRequest()));
	}
}
