package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class URLBuilderTest {

	@Test
	void thePrefixHasSchemeHostPortAndContextWithoutTrailingSlash() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("tools.example");
		request.setServerPort(80);
		assertEquals("http://tools.example", URLBuilder.urlPrefix(request));
		request.setServerPort(8080);
		request.setContextPath("/app");
		assertEquals("http://tools.example:8080/app", URLBuilder.urlPrefix(request));
		request.setScheme("https");
		request.setServerPort(443);
		request.setContextPath("");
		assertEquals("https://tools.example", URLBuilder.urlPrefix(request, Boolean.TRUE));
		assertEquals("", URLBuilder.urlPrefix(null));
	}
}
