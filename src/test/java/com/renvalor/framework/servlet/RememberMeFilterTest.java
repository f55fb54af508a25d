/*
 * Inserts a user row whose cookie_id is a random UUID, then runs RememberMeFilter alone on two
 * requests. One carries that UUID in the REMEMBER_ME cookie and the other an unknown value. The
 * known cookie puts the matching User into the session and adds no cookie to the response. The
 * unknown one leaves no user and sends the cookie back with max age 0, which tells the browser to
 * delete it. Both requests must still pass down the chain, and the inserted row is deleted by id
 * after the test.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * RememberMeFilter signs the user in from the REMEMBER_ME cookie (user table of the local database).
 */
class RememberMeFilterTest {

	/**
	 * A fresh UUID per instance keeps both the cookie value and the email built from it unique in
	 * the shared user table.
	 */
	private final String cookieId = UUID.randomUUID().toString();
	/**
	 * Filled from the generated key, so deleteUser removes exactly the row this test inserted.
	 */
	private int userId;

	@AfterEach
	void deleteUser() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	private static MockHttpServletResponse run(MockHttpServletRequest request, MockFilterChain chain) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new RememberMeFilter().doFilter(request, response, chain);
		// The filter must never block a request: chain.getRequest is set only when doFilter passed
		// the request on.
		assertNotNull(chain.getRequest());
		return response;
	}

	@Test
	void knownCookieSignsTheUserInAndUnknownCookieIsRemoved() throws Exception {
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

		MockHttpServletRequest known = new MockHttpServletRequest("GET", "/gc-index.jsp");
		known.setCookies(new Cookie("REMEMBER_ME", cookieId));
		MockHttpServletResponse knownResponse = run(known, new MockFilterChain());
		assertEquals(userId, ((User) known.getSession().getAttribute("user")).getUserId());
		// For a valid cookie the response carries no REMEMBER_ME cookie at all, so the browser's
		// cookie is left as it was.
		assertNull(knownResponse.getCookie("REMEMBER_ME"));

		MockHttpServletRequest unknown = new MockHttpServletRequest("GET", "/gc-index.jsp");
		unknown.setCookies(new Cookie("REMEMBER_ME", "unknown-" + cookieId));
		MockHttpServletResponse unknownResponse = run(unknown, new MockFilterChain());
		assertNull(unknown.getSession().getAttribute("user"));
		assertEquals(0, unknownResponse.getCookie("REMEMBER_ME").getMaxAge());
	}
}
