package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SignInServletInternalTest {

	@Test
	void readsTheNamedCookie() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertNull(SignInServletInternal.getCookieValue(request, "REMEMBER_ME"));

		request.setCookies(new Cookie("other", "1"), new Cookie("REMEMBER_ME", "abc"));
		assertEquals("abc", SignInServletInternal.getCookieValue(request, "REMEMBER_ME"));
	}

	@Test
	void removingACookieExpiresItOnTheSamePath() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SignInServletInternal.addCookie(response, "REMEMBER_ME", "abc", 3600);
		SignInServletInternal.addCookie(response, "REMEMBER_ME", null, 0);

		Cookie[] cookies = response.getCookies();
		assertEquals(cookies[0].getPath(), cookies[1].getPath());
		assertEquals(0, cookies[1].getMaxAge());
		assertEquals("", cookies[1].getValue());
	}
}
