/*
 * Exercises PaymentTrailDAO's insert, select and deleteByUserId for one per-run user id.
 * deleteByUserId is also the after-each clean-up, so a failed assertion leaves no trail rows
 * behind.
 */
package com.renvalor.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.diamondgc.entity.PaymentTrailData;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * PaymentTrailDAO against the local database (schema.sql loaded).
 */
class PaymentTrailDAOTest {

	/** Far above the ids that the database hands out to real users. */
	private final int userId = 1_700_000_000 + (int) (System.nanoTime() % 100_000_000L);
	private final PaymentTrailDAO dao = new PaymentTrailDAO();

	@AfterEach
	void deleteRows() {
		// Also runs after the test has already deleted the rows; deleting nothing must then be
		// harmless.
		dao.deleteByUserId(userId);
	}

	@Test
	void trailIsStoredReadAndDeletedPerUser() {
		// The user id is 1,700,000,000 plus nanoTime modulo 100,000,000, which stays below the int
		// maximum of 2,147,483,647.
		dao.insert(userId, "jane@acme.example", ActivityType.PAYMENT_SUCCEEDED, "GC_EASY", "PRO");

		List<PaymentTrailData> trail = dao.select(userId);
		assertEquals(1, trail.size());
		assertEquals(ActivityType.PAYMENT_SUCCEEDED, trail.get(0).getActivityType());
		assertEquals("jane@acme.example", trail.get(0).getStripeEmailId());
		assertEquals("PRO", trail.get(0).getPlanType());

		// A user id of 0 must make insert throw IllegalStateException; the clean-up only deletes
		// rows of userId, so nothing is written for id 0.
		assertThrows(IllegalStateException.class, () -> dao.insert(0, "jane@acme.example", ActivityType.PAYMENT_FAILED, "GC_EASY", "PRO"));
		// Deleting inside the test, and not only in the clean-up, is what proves deleteByUserId
		// empties the trail.
		dao.deleteByUserId(userId);
		assertTrue(dao.select(userId).isEmpty());
	}
}
