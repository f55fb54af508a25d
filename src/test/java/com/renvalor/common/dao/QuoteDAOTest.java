/*
 * Inserts one quote through QuoteDAO under a random e-mail, finds it again among all NEW quotes,
 * moves it to COMPLETED and checks that it left the NEW list. The random e-mail picks the test's
 * own row out of shared data and is the key for the after-each delete.
 */
package com.renvalor.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * QuoteDAO against the local database (schema.sql loaded): it inserts into QUOTE and reads quote.
 */
class QuoteDAOTest {

	/**
	 * A random UUID makes the address unique per test instance, so rows from other runs do not
	 * match it.
	 */
	private final String email = UUID.randomUUID() + "@acme.example";

	@AfterEach
	void deleteRows() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM quote WHERE email = ?")) {
			statement.setString(1, email);
			statement.execute();
		}
	}

	@Test
	void insertedQuoteIsSelectedAndUpdated() {
		QuoteDAO dao = new QuoteDAO();
		dao.insert("Jane", email, "yes", "5", "call me", "India", Status.NEW.toString(), "GCeasy", "12345");

		// selectAllByStatus returns every NEW quote in the table, so the filter on the e-mail
		// picks out this test's row; orElseThrow fails the test if the row is missing.
		QuoteData quote = dao.selectAllByStatus(Status.NEW.toString()).stream()
				.filter(q -> email.equals(q.getEmail())).findFirst().orElseThrow();
		assertEquals("India", quote.getCountry());
		assertEquals("5", quote.getSeats());
		assertEquals("12345", quote.getPhoneNum());

		// The 1 is the count of updated rows, so exactly one quote with this id must exist and
		// change.
		assertEquals(1, dao.updateStatusById(Status.COMPLETED.toString(), quote.getId()));
		assertEquals(Status.COMPLETED, dao.selectById(quote.getId()).getStatus());
		// After the update, no NEW quote may carry this e-mail.
		assertTrue(dao.selectAllByStatus(Status.NEW.toString()).stream().noneMatch(q -> email.equals(q.getEmail())));
	}
}
