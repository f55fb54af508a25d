/*
 * Checks that App.getApp passes over a request parameter that names no App and takes the App
 * stored in the session.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AppTest {

	@Test
	void aBadParameterFallsThroughToTheNextSource() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The parameter is Base64-encoded, and its decoded name matches no App.
		request.setParameter("a", CodecUtil.base64Encode("NO_SUCH_APP"));
		request.getSession(true).setAttribute("application", App.YC);
		assertEquals(App.YC, App.getApp(request));
	}
}
