/*
 * Declares review storage keyed by transaction id: two insert forms, two partial updates, lookups
 * by one id or of all reviews, and deletion of one id or of every review.
 */
package com.renvalor.heaphero.dao;

import com.renvalor.diamondgc.entity.Review;

import java.util.List;

public interface HHIReviewDAO {
	void insert (String txnId, int starRating, String filePath);
	void insert (String txnId, int starRating, String email, String comment, String filePath);
	void update(String txnId, String email, String comment);
	void update(String txnId, Integer starRating, String filePath);
	List<Review> selectAll();
	List<Review> select(String txnId);
	void delete(String txnId);
	void delete();
}
