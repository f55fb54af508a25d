/*
 * Checks that a request flagged as a script call gets the error page's name written as the
 * response body instead of a forward, while the message is still stored in the session.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class UserErrorUtilTest {

	@Test
	void aScriptGetsTheErrorPageNameAsText() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("isXMLHttpRequest", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		UserErrorUtil.routeToTestFriendlyErrorPage("No licence", request, response, App.FAST_THREAD);
		assertEquals("error.jsp", response.getContentAsString());
		// A null forwarded URL shows the servlet forward was skipped.
		assertNull(response.getForwardedUrl());
		assertEquals("No licence", request.getSession().getAttribute("error"));
	}
}
