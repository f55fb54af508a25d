/*
 * Runs TxnInitFilter, RememberSessionFilter and RememberMeFilter, in that order, in one
 * MockFilterChain that ends in a servlet which only records that it was reached. A non-index page
 * with no session is forwarded to /error.jsp with an error stored in the session. User pages such
 * as /apikey need a User in the session: a normal request is forwarded to the error page, and a
 * request flagged isXMLHttpRequest gets the text error.jsp in the body. An existing session, the
 * index page, or a REMEMBER_ME cookie that matches a user row lets the request reach the servlet.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The free edition's session guard (no licence means the free edition), run behind TxnInitFilter
 * and before RememberMeFilter as web.xml joins them; the user table is the local database's.
 */
class RememberSessionFilterTest {

	private final String cookieId = UUID.randomUUID().toString();
	private int userId;
	/**
	 * Reset at the start of each run, so a servlet hit from an earlier run cannot satisfy a later
	 * assertion.
	 */
	private boolean reached;

	@AfterEach
	void deleteUser() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	private static MockHttpServletRequest request(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		// The mock's servlet path defaults to empty, so it is set to the same path as the URI for
		// checks that go by the servlet path.
		request.setServletPath(path);
		return request;
	}

	private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		reached = false;
		HttpServlet servlet = new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse res) {
				reached = true;
			}
		};
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new chain and new filter instances are built for every run; RememberMeFilter sits
		// last, just before the servlet.
		new MockFilterChain(servlet, new TxnInitFilter(), new RememberSessionFilter(), new RememberMeFilter()).doFilter(request, response);
		return response;
	}

	@Test
	void requestWithoutSessionIsSentToTheErrorPage() throws Exception {
		MockHttpServletRequest request = request("/gc-report.jsp");
		MockHttpServletResponse response = run(request);

		assertFalse(reached);
		assertEquals("/error.jsp", response.getForwardedUrl());
		// getSession() creates a session if none exists, so the assertion depends on the error
		// attribute actually being stored on it.
		assertNotNull(request.getSession().getAttribute("error"));
	}

	@Test
	void userPagesNeedASignedInUser() throws Exception {
		MockHttpServletRequest page = request("/apikey");
		// Calling getSession creates an empty session, so this request passes the no-session check
		// and fails only because it has no user.
		page.getSession();
		assertEquals("/error.jsp", run(page).getForwardedUrl());

		MockHttpServletRequest ajax = request("/apikey");
		ajax.getSession();
		ajax.setParameter("isXMLHttpRequest", "true");
		// For flagged requests the error page name is written to the body instead of forwarding;
		// reached stays false in both cases.
		assertEquals("error.jsp", run(ajax).getContentAsString());
		assertFalse(reached);

		MockHttpServletRequest signedIn = request("/apikey");
		signedIn.getSession().setAttribute("user", new User());
		run(signedIn);
		assertTrue(reached);
	}

	@Test
	void sessionOrCookieUserOrIndexPageLetsTheRequestThrough() throws Exception {
		MockHttpServletRequest withSession = request("/gc-report.jsp");
		withSession.getSession();
		run(withSession);
		assertTrue(reached);

		// This request has no session at all, yet the index page still reaches the servlet.
		run(request("/gc-index.jsp"));
		assertTrue(reached);

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(
						"INSERT INTO user (name, email, password, cookie_id) VALUES ('Test User', ?, 'cHdk', ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, cookieId + "@acme.example");
			statement.setString(2, cookieId);
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			userId = keys.getInt(1);
		}
		MockHttpServletRequest remembered = request("/apikey");
		remembered.setCookies(new Cookie("REMEMBER_ME", cookieId));
		// No session existed beforehand, so the cookie alone gets the request through.
		// getSession(false) then returns the session the filters created, holding the user from
		// the matching row.
		run(remembered);
		assertTrue(reached);
		assertEquals(userId, ((User) remembered.getSession(false).getAttribute("user")).getUserId());
	}
}
