/*
 * Seeds one regression review and one real review in each review table, all under a random txn_id.
 * It then runs DeleteUserReviewServlet.doGet for two apps. FAST_THREAD must clear the regression
 * comment from ft_review and hh_review but not from review. GC_EASY then clears it from all three,
 * and real reviews stay. Only rows with this txn_id are counted and deleted.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The regression clean-up against the local database (schema.sql loaded).
 */
class DeleteUserReviewServletTest {

	/**
	 * count() compares comments for exact equality, so this text must match the seeded regression
	 * rows character for character.
	 */
	private static final String REGRESSION_COMMENT = "Great Tool - Regression";
	/**
	 * Review tables of the three apps; each takes txn_id, rating and comment.
	 */
	private static final String[] TABLES = { "review", "ft_review", "hh_review" };

	/**
	 * Random per instance, so counts and clean-up see only this test's rows.
	 */
	private final String txnId = "test-" + UUID.randomUUID();

	@AfterEach
	void deleteRows() throws Exception {
		for (String table : TABLES) {
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement statement = cxn.prepareStatement("DELETE FROM " + table + " WHERE txn_id = ?")) {
				statement.setString(1, txnId);
				statement.execute();
			}
		}
	}

	private void insertReview(String table, String comment) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("INSERT INTO " + table + " (txn_id, rating, comment) VALUES (?, 5, ?)")) {
			statement.setString(1, txnId);
			statement.setString(2, comment);
			statement.execute();
		}
	}

	/**
	 * Counts this test's rows in the table whose comment equals the given text.
	 */
	private int count(String table, String comment) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE txn_id = ? AND comment = ?")) {
			statement.setString(1, txnId);
			statement.setString(2, comment);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	/**
	 * Only the Base64-encoded app name is sent, and the response is discarded, so the servlet is
	 * judged only by the rows left behind.
	 */
	private static void get(App app) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/delete-user-review");
		request.setParameter("a", CodecUtil.base64Encode(app.name()));
		new DeleteUserReviewServlet().doGet(request, new MockHttpServletResponse());
	}

	@Test
	void eachAppDeletesTheRegressionReviewsOfItselfAndTheAppsAfterIt() throws Exception {
		for (String table : TABLES) {
			insertReview(table, REGRESSION_COMMENT);
			insertReview(table, "A real review");
		}

		get(App.FAST_THREAD);
		// After FAST_THREAD, review keeps its regression row, while ft_review and hh_review lose
		// theirs.
		assertEquals(1, count("review", REGRESSION_COMMENT));
		assertEquals(0, count("ft_review", REGRESSION_COMMENT));
		assertEquals(0, count("hh_review", REGRESSION_COMMENT));

		get(App.GC_EASY);
		// GC_EASY then removes the regression row from review as well; each table still holds its
		// one real review, and the table name serves as the assertion message.
		for (String table : TABLES) {
			assertEquals(0, count(table, REGRESSION_COMMENT), table);
			assertEquals(1, count(table, "A real review"), table);
		}
	}
}
