/*
 * Runs TxnInitFilter in front of a servlet that copies the Log4j ThreadContext map into seen. This
 * lets the tests inspect what the filter put in the context while the chain ran, and then check
 * that the context is empty once doFilter returns. A request with an original transaction id, a
 * session and a signed-in user gets that id, the local part of the user's email, the session id
 * and the full original URL. An anonymous request gets a generated id and must not have a session
 * created. Asset paths get no context at all.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.User;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * TxnInitFilter tags the request's log context while the chain runs and clears it afterwards.
 */
class TxnInitFilterTest {

	/** What the thread context held while the servlet ran. */
	private final Map<String, String> seen = new HashMap<>();

	private MockHttpServletRequest run(MockHttpServletRequest request) throws Exception {
		HttpServlet servlet = new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse res) {
				// The context is copied while the servlet runs because the filter clears it once
				// the chain returns.
				seen.putAll(ThreadContext.getImmutableContext());
			}
		};
		new TxnInitFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain(servlet));
		return request;
	}

	@Test
	void contextHoldsTheRequestWhileTheChainRunsAndIsClearedAfter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/apikey");
		request.setServletPath("/apikey");
		// The mock does not build a query string from parameters, so it is set by hand; the
		// expected O_REQUEST_URL includes it.
		request.setQueryString("oTxnId_value=txn-42");
		request.setParameter(TxnInitFilter.ORIGINAL_TXN_ID_VALUE, "txn-42");
		User user = new User();
		user.setEmail("jane@acme.example");
		request.getSession().setAttribute("user", user);

		run(request);

		assertEquals("txn-42", seen.get(TxnInitFilter.TXN_ID));
		assertEquals("jane", seen.get(TxnInitFilter.USER_ID));
		assertEquals(request.getSession().getId(), seen.get(TxnInitFilter.SESSION_ID));
		// The mock's defaults, http scheme, localhost and port 80, give a URL with no port in it.
		assertEquals("http://localhost/apikey?oTxnId_value=txn-42", seen.get(TxnInitFilter.O_REQUEST_URL));
		assertTrue(ThreadContext.isEmpty());
	}

	@Test
	void anonymousRequestGetsAFreshTxnIdAndNoSession() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/gc-report.jsp");
		request.setServletPath("/gc-report.jsp");
		// The literal string "null" counts as no id: the filter must generate a new one rather
		// than log "null".
		request.setParameter(TxnInitFilter.ORIGINAL_TXN_ID_VALUE, "null");

		run(request);

		assertNotNull(seen.get(TxnInitFilter.TXN_ID));
		assertNotEquals("null", seen.get(TxnInitFilter.TXN_ID));
		assertNull(seen.get(TxnInitFilter.SESSION_ID));
		// Logging an anonymous request must not create a session as a side effect.
		assertNull(request.getSession(false));
	}

	@Test
	void assetsGetNoContext() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/assets/gc/img/favicon.ico");
		request.setServletPath("/assets/gc/img/favicon.ico");

		run(request);

		// An empty map means nothing under /assets was tagged.
		assertTrue(seen.isEmpty());
	}
}
