package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class UserErrorUtilTest {

	@Test
	void theMessageGoesToTheSessionAndTheRequestToTheAppsErrorPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		UserErrorUtil.routeToErrorPage("Bad file", request, response, App.GC_EASY);
		assertEquals("Bad file", request.getSession().getAttribute("error"));
		assertEquals("/gc-error.jsp", response.getForwardedUrl());

		response = new MockHttpServletResponse();
		UserErrorUtil.routeToTestFriendlyErrorPage("No licence", request, response, App.NO_APP);
		assertEquals("No licence", request.getSession().getAttribute("error"));
		assertEquals("/error.jsp", response.getForwardedUrl());

		UserErrorUtil.clearSessionError(request);
		assertNull(request.getSession().getAttribute("error"));
	}

	@Test
	void aScriptGetsTheErrorPageNameAsText() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("isXMLHttpRequest", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		UserErrorUtil.routeToTestFriendlyErrorPage("No licence", request, response, App.FAST_THREAD);
		assertEquals("error.jsp", response.getContentAsString());
		assertNull(response.getForwardedUrl());
		assertEquals("No licence", request.getSession().getAttribute("error"));
	}

	@Test
	void sessionExpiredLinksToTheAppsSignIn() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("a", CodecUtil.base64Encode("YC"));
		assertTrue(UserErrorUtil.sessionExpiredMsg(request).contains("href=\"yc-signin.jsp\""));
	}
}
