/*
 * Round-trips one api_access row through APIAccessDAO. It inserts a key for a per-run user id and
 * reads it back both by user id and by key. Plain JDBC deletes that user's rows after each test,
 * so the table is left as found.
 */
package com.renvalor.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.servlet.SignupServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * APIAccessDAO against the local database (schema.sql loaded).
 */
class APIAccessDAOTest {

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;

	/**
	 * Runs after each test even when an assertion fails, and removes every row of this run's user
	 * id.
	 */
	@AfterEach
	void deleteRows() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
			// For a non-negative nanoTime the id lies between -1 and -1,000,000,000: nanoTime
			// modulo 1,000,000,000 is 0 to 999,999,999, which is then negated and lowered by one.
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	@Test
	void insertedKeyIsFoundByUserIdAndByKey() {
		APIAccessDAO dao = new APIAccessDAO();
		// Checked before the insert, so a leftover row for the same id fails the test instead of
		// being read as the new one.
		assertNull(dao.selectAPIAccessByUserId(userId));

		dao.insert(userId, "key-" + userId, SignupServlet.DEFAULT_MAX_COUNT, SignupServlet.DEFAULT_TIME_PERIOD, "127.0.0.1");

		APIAccessData data = dao.selectAPIAccessByUserId(userId);
		assertEquals("key-" + userId, data.getApiKey());
		assertEquals(userId, data.getUserId());
		assertEquals(SignupServlet.DEFAULT_MAX_COUNT, data.getMaxCount());
		assertEquals(SignupServlet.DEFAULT_TIME_PERIOD, data.getTimePeriod());
		assertEquals("127.0.0.1", data.getIpAddress());
		assertEquals(userId, dao.selectAPIAccessByAPIKey("key-" + userId).getUserId());
		// An unknown key yields null rather than an exception.
		assertNull(dao.selectAPIAccessByAPIKey("unknown-key-" + userId));
	}
}
