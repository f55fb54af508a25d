/*
 * Writes a review row under a random transaction id, reads it back through each selector the DAO
 * offers, and deletes it by its comment. cleanUp deletes whatever remains under that id after each
 * test.
 */
package com.renvalor.heaphero.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.Review;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Heap dump reviews in hh_review (MariaDB on 127.0.0.1:3306, schema loaded).
 */
class HHReviewDAOTest {

	private final HHReviewDAO dao = new HHReviewDAO();
	/**
	 * A fresh id per test instance keeps the tests apart and lets cleanUp remove only their rows.
	 */
	private final String txnId = "hh-test-" + UUID.randomUUID();
	private final String comment = "comment " + txnId;

	@AfterEach
	void cleanUp() {
		dao.delete(txnId);
	}

	@Test
	void reviewIsReadBackByItsCallersSelectsAndDeletedByComment() {
		dao.insert(txnId, 4, "a@b.c", comment, "/up/heap.hprof");

		List<Review> byTxn = dao.select(txnId);
		assertEquals(1, byTxn.size());
		Review review = byTxn.get(0);
		assertEquals(4, review.getStarRating());
		assertEquals("a@b.c", review.getEmail());
		assertEquals(comment, review.getComment());
		assertEquals("/up/heap.hprof", review.getFilePath());
		assertTrue(review.getId() > 0);
		assertTrue(review.getTimeStamp() != null);
		assertEquals(txnId, dao.selectByComment(comment).get(0).getTxnId());
		assertTrue(dao.selectAllComments().stream().anyMatch(r -> txnId.equals(r.getTxnId())));
		assertTrue(dao.selectAllStarRatings().stream().anyMatch(r -> r.getStarRating() == 4));

		// DeleteUserReviewServlet removes a review by its exact comment.
		dao.deleteReview(comment);
		assertTrue(dao.select(txnId).isEmpty());
	}

	@Test
	void ratingBelowOneIsNotStoredAndLongPathIsCut() {
		// A rating of 0 is not stored, so the select right after it finds nothing.
		dao.insert(txnId, 0, "/up/none.hprof");
		assertTrue(dao.select(txnId).isEmpty());

		// A 300-character path is stored cut to 225 characters. update then fills in the email and
		// comment on that row by transaction id.
		dao.insert(txnId, 3, "p".repeat(300));
		dao.update(txnId, "x@y.z", comment);
		Review review = dao.select(txnId).get(0);
		assertEquals(225, review.getFilePath().length());
		assertEquals("x@y.z", review.getEmail());
		assertEquals(comment, review.getComment());
	}
}
