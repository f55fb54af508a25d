/*
 * A plain record of one user's subscription change for a product: the user type before and after,
 * plus two timestamps. It has no logic. Values go in through the full constructor or the setters
 * and come out through the getters.
 */
package com.renvalor.common.entity;

import java.util.Date;

public class StripeSubscriptionStatusTrailData {
	private int userId;
	private String product;
	private String prevUserType;
	private String currUserType;
	/**
	 * Both dates are mutable java.util.Date objects, and the getters and setters pass the same
	 * instance in and out without copying it.
	 */
	private Date lastUpdated;
	private Date uploadedDate;

	/**
	 * Leaves userId at 0 and every other field null.
	 */
	public StripeSubscriptionStatusTrailData() {
	}

	/**
	 * Arguments follow field order: user, product, previous type, current type, last update,
	 * upload date.
	 */
	public StripeSubscriptionStatusTrailData(int userId, String product, String prevUserType, String currUserType,
			Date lastUpdated, Date uploadedDate) {
		super();
		this.userId = userId;
		this.product = product;
		this.prevUserType = prevUserType;
		this.currUserType = currUserType;
		this.lastUpdated = lastUpdated;
		this.uploadedDate = uploadedDate;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getPrevUserType() {
		return prevUserType;
	}

	public void setPrevUserType(String prevUserType) {
		this.prevUserType = prevUserType;
	}

	public String getCurrUserType() {
		return currUserType;
	}

	public void setCurrUserType(String currUserType) {
		this.currUserType = currUserType;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Date uploadedDate) {
		this.uploadedDate = uploadedDate;
	}
}
