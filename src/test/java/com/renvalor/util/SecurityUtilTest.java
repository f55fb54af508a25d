package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SecurityUtilTest {

	@Test
	void isRequestSecureRefusesTraversalAndMarkup() {
		assertTrue(SecurityUtil.isRequestSecure(request("/my-gc-report", "p=c2hhcmVkL2E%3D&a=R0NfRUFTWQ=="),
				new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/graph-image/../../etc/passwd", null), new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/graph-image/%2E%2E/x", null), new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/tags", "q=%3Cscript%3E"), new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/tags", "q=%22onload"), new MockHttpServletResponse()));
	}

	private static MockHttpServletRequest request(String uri, String query) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setQueryString(query);
		return request;
	}
}
