/*
 * Initialises LCFilter with uploadDir pointing at an empty temporary directory, where no licence
 * is found, so isInitSuccessful stays false. A page request and an API request carrying an apiKey
 * are both passed through doFilter, and neither reaches its MockFilterChain. The page is forwarded
 * to error.jsp with the reason stored in the session attribute "error". The API caller instead
 * gets the reason written into the response body.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence guard with the licence stand-in, which finds no licence: every request, page or
 * API, gets the refusal and never reaches the chain.
 */
class LCFilterTest {

	@TempDir
	Path uploadDir;

	@Test
	void everyRequestIsRefusedWithoutALicence() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		LCFilter filter = new LCFilter();
		// The uploadDir property must be set before this call, because the outcome of init is
		// already fixed when isInitSuccessful is checked on the next line.
		filter.init(null);
		assertFalse(LCFilter.isInitSuccessful);

		MockHttpServletRequest page = new MockHttpServletRequest("GET", "/gc-index.jsp");
		MockHttpServletResponse pageResponse = new MockHttpServletResponse();
		MockFilterChain pageChain = new MockFilterChain();
		filter.doFilter(page, pageResponse, pageChain);

		MockHttpServletRequest api = new MockHttpServletRequest("POST", "/analyzeGC");
		api.setParameter("apiKey", "any-key");
		MockHttpServletResponse apiResponse = new MockHttpServletResponse();
		MockFilterChain apiChain = new MockFilterChain();
		filter.doFilter(api, apiResponse, apiChain);

		// getRequest stays null when the chain was never invoked, which proves the filter stopped
		// the request.
		assertNull(pageChain.getRequest());
		assertTrue(pageResponse.getForwardedUrl().endsWith("error.jsp"));
		assertTrue(page.getSession().getAttribute("error").toString().contains("unable to find license file"));
		assertNull(apiChain.getRequest());
		assertTrue(apiResponse.getContentAsString().contains("unable to find license file"));
	}
}
