/*
 * Exercises APILicenseLimit.accept against real api_access and current_api_usage rows. Each test
 * inserts a key for a negative user id, or omits it, and sends mock POST requests that carry the
 * key as the apiKey parameter. After each test every row for that id is deleted from both tables.
 * accept returns true while calls remain and throws IllegalAccessException with LIMIT_EXCEEDED_MSG
 * once the count is spent.
 */
package com.renvalor.framework.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.CurrentAPIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The API call quota against the local database (schema.sql loaded).
 */
class APILicenseLimitTest {

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	/**
	 * The key embeds the per-instance id, so keys differ between test instances and runs; for
	 * example, userId -12345 gives "quota-test--12345".
	 */
	private final String apiKey = "quota-test-" + userId;

	@AfterEach
	void deleteRows() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection()) {
			for (String table : new String[] { "api_access", "current_api_usage" }) {
				// The table name is concatenated because JDBC cannot bind identifiers; it only
				// ever comes from the fixed two-entry array, while the id is bound.
				try (PreparedStatement statement = cxn.prepareStatement("DELETE FROM " + table + " WHERE user_id = ?")) {
					statement.setInt(1, userId);
					statement.execute();
				}
			}
		}
	}

	private MockHttpServletRequest withKey(String key) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		request.setParameter("apiKey", key);
		return request;
	}

	@Test
	void callsAreCountedUpToTheKeysMaxCount() throws Exception {
		// The quota of 2 is what the assertions below count against: two calls pass and the third
		// is refused.
		new APIAccessDAO().insert(userId, apiKey, 2, 30, "127.0.0.1");

		assertTrue(APILicenseLimit.accept(withKey(apiKey)));
		assertTrue(APILicenseLimit.accept(withKey(apiKey)));
		IllegalAccessException refused = assertThrows(IllegalAccessException.class, () -> APILicenseLimit.accept(withKey(apiKey)));
		assertEquals(APILicenseLimit.LIMIT_EXCEEDED_MSG, refused.getMessage());
		// The refused third call leaves the stored count at 2, so a rejected call is not counted
		// as usage.
		assertEquals(2, new CurrentAPIAccessDAO().select(userId).getCurrentCount());
	}

	@Test
	void unknownOrMissingKeyIsRefused() {
		// This test inserted no row, so the key is unknown; the second request carries no apiKey
		// parameter at all. Both must be refused.
		assertThrows(IllegalAccessException.class, () -> APILicenseLimit.accept(withKey(apiKey)));
		assertThrows(IllegalAccessException.class, () -> APILicenseLimit.accept(new MockHttpServletRequest()));
	}
}
