/*
 * Holds one subscription activity row as a plain bean with no logic. It keeps the user id, the
 * payment email, the kind of activity and the product and plan it concerns. All fields but userId
 * are null until set.
 */
package com.renvalor.diamondgc.entity;

/**
 * One row of the payment_trail table: a subscription activity of a user.
 */
public class PaymentTrailData {

	private int userId;
	/**
	 * The email linked to the user's payment account, stored as given.
	 */
	private String stripeEmailId;
	private ActivityType activityType;
	/**
	 * product and planType are free text, the same as in GCBillData.
	 */
	private String product;
	private String planType;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getStripeEmailId() {
		return stripeEmailId;
	}

	public void setStripeEmailId(String stripeEmailId) {
		this.stripeEmailId = stripeEmailId;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}
}
