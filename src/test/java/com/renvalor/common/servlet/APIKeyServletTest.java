/*
 * Calls APIKeyServlet.doGet directly with Spring mock requests whose session carries a User and an
 * App. It checks which JSP the servlet forwards to and which request attributes it sets. With no
 * App the GC page is used, and with FAST_THREAD the FT page. A first visit makes a key that later
 * visits show again. A null user gets the session-expired text, and a database failure gets the
 * failure text. Rows of the per-run negative user id are removed after each test.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /apikey against the local database (schema.sql loaded).
 */
class APIKeyServletTest {

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;

	@AfterEach
	void deleteRows() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	/**
	 * Builds a GET /apikey whose session holds the given user and app; either may be null, and
	 * setting a null attribute leaves it absent.
	 */
	private MockHttpServletRequest request(User user, App app) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/apikey");
		request.getSession().setAttribute("user", user);
		request.getSession().setAttribute("application", app);
		return request;
	}

	/**
	 * Runs the servlet on a fresh response; the mock records the forward target, read back with
	 * getForwardedUrl, instead of rendering the JSP.
	 */
	private MockHttpServletResponse get(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new APIKeyServlet().doGet(request, response);
		return response;
	}

	@Test
	void firstVisitCreatesTheKeyAndLaterVisitsShowIt() throws Exception {
		User user = new User();
		user.setUserId(userId);

		// The database holds no key for this user yet, so the servlet must create one, put it in
		// the request and store it; the DAO read shows both hold the same key.
		MockHttpServletRequest first = request(user, null);
		assertEquals(APIKeyServlet.APIKEY_PAGE_URL, get(first).getForwardedUrl());
		String apiKey = (String) first.getAttribute(APIKeyServlet.RS_API_KEY);
		assertNotNull(apiKey);
		assertEquals(apiKey, new APIAccessDAO().selectAPIAccessByUserId(userId).getApiKey());

		// Same user, now under FAST_THREAD: the stored key is shown on the FT page instead of a
		// new one being made.
		MockHttpServletRequest second = request(user, App.FAST_THREAD);
		assertEquals(APIKeyServlet.FT_APIKEY_PAGE_URL, get(second).getForwardedUrl());
		assertEquals(apiKey, second.getAttribute(APIKeyServlet.RS_API_KEY));
	}

	@Test
	void noSignedInUserGetsTheSessionExpiredMessage() throws Exception {
		MockHttpServletRequest gc = request(null, null);
		MockHttpServletRequest ft = request(null, App.FAST_THREAD);

		assertEquals(APIKeyServlet.APIKEY_PAGE_URL, get(gc).getForwardedUrl());
		assertEquals(APIKeyServlet.SESSION_EXPIRED, gc.getAttribute("RS_STATUS"));
		assertEquals(APIKeyServlet.FT_APIKEY_PAGE_URL, get(ft).getForwardedUrl());
		assertEquals(APIKeyServlet.FT_SESSION_EXPIRED, ft.getAttribute("RS_STATUS"));
		// No key attribute is set when nobody is signed in.
		assertNull(ft.getAttribute(APIKeyServlet.RS_API_KEY));
	}

	@Test
	void databaseFailureShowsTheFailureMessageOnTheKeyPage() throws Exception {
		User user = new User();
		user.setUserId(userId);
		MockHttpServletRequest request = request(user, null);
		MockHttpServletResponse response;
		// Points jdbc.url at port 1 on localhost, so opening a connection fails. setProperty
		// returns the old value, which the finally block restores, or it clears the property, so
		// later tests reach the real database.
		String jdbcUrl = System.setProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:1/renvalor");
		try {
			response = get(request);
		} finally {
			if (jdbcUrl == null) {
				System.clearProperty("jdbc.url");
			} else {
				System.setProperty("jdbc.url", jdbcUrl);
			}
		}

		// The failure still forwards to the GC key page, with the failure message and no key.
		assertEquals(APIKeyServlet.APIKEY_PAGE_URL, response.getForwardedUrl());
		assertEquals(APIKeyServlet.FAILURE_MSG, request.getAttribute("RS_STATUS"));
		assertNull(request.getAttribute(APIKeyServlet.RS_API_KEY));
	}
}
