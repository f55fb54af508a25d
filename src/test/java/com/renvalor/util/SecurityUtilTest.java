package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SecurityUtilTest {

	@Test
	void isCSRFRequestIsTrueOnlyForTheSessionsToken() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertFalse(SecurityUtil.isCSRFRequest(request, "anything"));
		String sessionId = request.getSession(true).getId();
		assertTrue(SecurityUtil.isCSRFRequest(request, sessionId));
		assertFalse(SecurityUtil.isCSRFRequest(request, sessionId + "x"));
		assertFalse(SecurityUtil.isCSRFRequest(request, null));
		assertFalse(SecurityUtil.isCSRFRequest(request, ""));
	}

	@Test
	void isRequestSecureRefusesTraversalAndMarkup() {
		assertTrue(SecurityUtil.isRequestSecure(request("/my-gc-report", "p=c2hhcmVkL2E%3D&a=R0NfRUFTWQ=="),
				new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/graph-image/../../etc/passwd", null), new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/graph-image/%2E%2E/x", null), new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/tags", "q=%3Cscript%3E"), new MockHttpServletResponse()));
		assertFalse(SecurityUtil.isRequestSecure(request("/tags", "q=%22onload"), new MockHttpServletResponse()));
	}

	@Test
	void isSecureInputAcceptsHostsPortsAndTagsOnly() {
		assertTrue(SecurityUtil.isSecureInput("10.0.0.1"));
		assertTrue(SecurityUtil.isSecureInput("manual upload, prod-east_1"));
		assertTrue(SecurityUtil.isSecureInput(null));
		assertFalse(SecurityUtil.isSecureInput("<img src=x>"));
		assertFalse(SecurityUtil.isSecureInput("a;rm -rf"));
		assertFalse(SecurityUtil.isSecureInput("'or'1'='1"));
	}

	@Test
	void forHtmlContentEscapesMarkup() {
		assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&#39;s&quot;&lt;/b&gt;", SecurityUtil.forHtmlContent("<b>Tom & \"Jerry's\"</b>"));
	}

	private static MockHttpServletRequest request(String uri, String query) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setQueryString(query);
		return request;
	}
}
