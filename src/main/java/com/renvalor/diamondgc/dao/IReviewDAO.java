/*
 * Declares the operations on stored reviews, each keyed by a transaction id: create, update, read,
 * delete one transaction's reviews, and delete all reviews. The two insert forms differ only in
 * whether email and comment are given, and the two update forms change separate column groups, so
 * a rating can be changed without touching the comment.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.Review;

import java.util.List;

/**
 * Reviews and star ratings of GC reports (table review).
 */
public interface IReviewDAO {
	public void insert(String txnId, int starRating, String filePath);

	// Create
	void insert(String txnId, int starRating, String email, String comment, String filePath);

	// Update
	void update(String txnId, String email, String comment);
	void update(String txnId, Integer starRating, String file_path);

	// Retrieve
	List<Review> selectAll();

	/**
	 * Returns a list because ReviewDAO does not keep txnId unique.
	 */
	List<Review> select(String txnId);

	// Delete
	void delete(String txnId);

	/**
	 * Removes every review.
	 */
	void delete();
}
