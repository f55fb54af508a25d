/*
 * Runs the /deletereport servlet's doPost against the local database reached through
 * JDBCConnector, with no servlet container. Each test inserts gc_report and ft_report rows for two
 * user ids made for this run, posts mock requests through the post helpers and reads each row's
 * state back. The helpers send the app name and the user id base64-encoded, put an optional User
 * in the session, and return the response body. After each test, every row of both ids is deleted
 * from both tables, whether a test deactivated it or left it alone.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /deletereport against the local database (schema.sql loaded).
 */
class DeleteReportServletTest {

	/** Far above the ids that the database hands out to real users. */
	private final int userId = 1_900_000_000 + (int) (System.nanoTime() % 100_000_000L);
	/**
	 * Sits one above userId so that its rows are a second user's. The nanoTime remainder is below
	 * 100_000_000, so userId is at most 1_999_999_999 and this is at most 2_000_000_000, still
	 * below the int limit of 2_147_483_647.
	 */
	private final int otherUserId = userId + 1;

	@AfterEach
	void deleteRows() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				Statement statement = cxn.createStatement()) {
			for (String table : new String[] { "gc_report", "ft_report" }) {
				// Removes rows of both ids, including rows the servlet only marked inactive, so
				// the next test starts from none of this run's rows.
				statement.execute("DELETE FROM " + table + " WHERE user_id IN (" + userId + ", " + otherUserId + ")");
			}
		}
	}

	/**
	 * Returns the database-generated id of the new row, taken from the first generated key, so
	 * tests can name the exact rows to delete and check.
	 */
	private static int insertReport(String table, int userId) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(
						"INSERT INTO " + table + " (user_id, o_file_name, report_type) VALUES (?, 'x.log', 'WEB')",
						Statement.RETURN_GENERATED_KEYS)) {
			statement.setInt(1, userId);
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			return keys.getInt(1);
		}
	}

	/** @return "active" of the row, "gone" when there is none. */
	private static String state(String table, int id) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT active FROM " + table + " WHERE id = ?")) {
			statement.setInt(1, id);
			ResultSet resultSet = statement.executeQuery();
			// String.valueOf of the active flag gives "true" or "false", and a missing row gives
			// "gone". A single string can therefore tell a deactivated row from a removed one.
			return resultSet.next() ? String.valueOf(resultSet.getBoolean("active")) : "gone";
		}
	}

	private static String post(App app, Integer userId, String reportIds) throws Exception {
		// Signs in as the same user whose id the request carries, which is the ordinary case.
		return post(app, userId, userId, reportIds);
	}

	/** signedInUserId is the session's user, userId the id that the request carries. */
	private static String post(App app, Integer signedInUserId, Integer userId, String reportIds) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/deletereport");
		// The servlet is told which product's reports to act on through the base64-encoded app
		// name under "a".
		request.setParameter("a", CodecUtil.base64Encode(app.name()));
		// With a null id the session has no "user" attribute, which is the not-signed-in case that
		// the second test expects to fail.
		if (signedInUserId != null) {
			User user = new User();
			user.setUserId(signedInUserId);
			request.getSession().setAttribute("user", user);
		}
		if (userId != null) {
			request.setParameter(DeleteReportServlet.USER_ID, CodecUtil.base64Encode(String.valueOf(userId)));
		}
		if (reportIds != null) {
			request.setParameter(DeleteReportServlet.REPORT_ID, reportIds);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DeleteReportServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void deletesOnlyTheTickedReportsOfTheUser() throws Exception {
		int gc1 = insertReport("gc_report", userId);
		int gc2 = insertReport("gc_report", userId);
		int gcKept = insertReport("gc_report", userId);
		int gcOther = insertReport("gc_report", otherUserId);
		int ft1 = insertReport("ft_report", userId);
		int ftKept = insertReport("ft_report", userId);

		// gcOther belongs to otherUserId yet is in the list. The assertion below that it stays
		// "true" shows the servlet only touches the requesting user's rows.
		assertEquals("SUCCESS", post(App.GC_EASY, userId, gc1 + "," + gc2 + "," + gcOther));
		assertEquals("SUCCESS", post(App.FAST_THREAD, userId, String.valueOf(ft1)));

		// GC reports are kept as inactive rows, thread dump reports are removed.
		assertEquals("false", state("gc_report", gc1));
		assertEquals("false", state("gc_report", gc2));
		assertEquals("true", state("gc_report", gcKept));
		assertEquals("true", state("gc_report", gcOther));
		assertEquals("gone", state("ft_report", ft1));
		assertEquals("true", state("ft_report", ftKept));
	}

	@Test
	void refusesMissingInputsAndUnknownApps() throws Exception {
		int gc = insertReport("gc_report", userId);

		// No report id parameter at all yields the dedicated empty-id message rather than the
		// generic failure.
		assertEquals(DeleteReportServlet.EMPTY_REPORT_ID_MSG, post(App.GC_EASY, userId, null));
		assertEquals(DeleteReportServlet.FAILED_MSG, post(App.GC_EASY, null, String.valueOf(gc)));
		// The gc row exists, but HEAP_HERO is an app this servlet does not handle, so the request
		// fails outright.
		assertEquals(DeleteReportServlet.FAILED_MSG, post(App.HEAP_HERO, userId, String.valueOf(gc)));
		// Another user's id in the request deletes nothing of that user's.
		assertEquals("SUCCESS", post(App.GC_EASY, otherUserId, userId, String.valueOf(gc)));
		assertEquals("true", state("gc_report", gc));
	}
}
