/*
 * Inserts trial rows for a throwaway user id, with start dates relative to the database clock. It
 * asks TrialDAO for the trials of a given day and deletes the rows after each test.
 */
package com.renvalor.license.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.entity.TrialData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * TrialDAO against the local database (schema.sql loaded).
 */
class TrialDAOTest {

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;

	/**
	 * The start date is an SQL expression evaluated by the database, so it follows the database's
	 * current date, not the JVM's.
	 */
	private void insertTrial(String product, String startDateSql) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(
						"INSERT INTO trial (user_id, product, start_date) VALUES (?, ?, " + startDateSql + ")")) {
			statement.setInt(1, userId);
			statement.setString(2, product);
			statement.execute();
		}
	}

	/**
	 * Runs even when the test fails, so no rows for this id are left behind.
	 */
	@AfterEach
	void deleteRows() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM trial WHERE user_id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	@Test
	void selectsTheTrialsStartedOnTheDayThatManyDaysAgo() throws Exception {
		// selectRemainderTrials(3) has to cover the whole calendar day three days back, from its
		// first second to its last (one second before midnight two days back). day-before and
		// day-after each sit one second outside that day.
		insertTrial("first-second", "CURRENT_DATE() - INTERVAL 3 DAY");
		insertTrial("last-second", "CURRENT_DATE() - INTERVAL 2 DAY - INTERVAL 1 SECOND");
		insertTrial("day-after", "CURRENT_DATE() - INTERVAL 2 DAY");
		insertTrial("day-before", "CURRENT_DATE() - INTERVAL 3 DAY - INTERVAL 1 SECOND");
		insertTrial("today", "NOW()");

		// Other users' trials may fall on the same day, so only this test's rows are compared.
		Set<String> products = new TrialDAO().selectRemainderTrials(3).stream()
				.filter(trial -> trial.getUserId() == userId).map(TrialData::getProduct).collect(Collectors.toSet());

		assertEquals(Set.of("first-second", "last-second"), products);
	}
}
