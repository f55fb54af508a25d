/*
 * Carries review totals for display: five long counters named by star value from 1 to 5, which
 * default to 0, and a list of Review objects. Nothing here computes or checks them. Callers fill
 * each field through its setter. The list is stored and returned as given, so changes made through
 * either reference show in both.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

public class ReviewsModel {
	
	private long starRating5;
	private long starRating4;
	private long starRating3;
	private long starRating2;
	private long starRating1;

	private List<Review> reviewsWithComment;
	
	public long getStarRating5() {
		return starRating5;
	}

	public void setStarRating5(long starRating5) {
		this.starRating5 = starRating5;
	}

	public long getStarRating4() {
		return starRating4;
	}

	public void setStarRating4(long starRating4) {
		this.starRating4 = starRating4;
	}

	public long getStarRating3() {
		return starRating3;
	}

	public void setStarRating3(long starRating3) {
		this.starRating3 = starRating3;
	}

	public long getStarRating2() {
		return starRating2;
	}

	public void setStarRating2(long starRating2) {
		this.starRating2 = starRating2;
	}

	public long getStarRating1() {
		return starRating1;
	}

	public void setStarRating1(long starRating1) {
		this.starRating1 = starRating1;
	}

	public List<Review> getReviewsWithComment() {
		return reviewsWithComment;
	}

	public void setReviewsWithComment(List<Review> reviewsWithComment) {
		this.reviewsWithComment = reviewsWithComment;
	}

}
