/*
 * Holds four strings for one Stripe event record: the event id, the event type, the product and
 * the plan type. No value is checked or normalised. The no-argument constructor leaves all four
 * null for filling through setters, while the four-argument one sets them in declaration order.
 */
package com.renvalor.diamondgc.entity;

public class StripeEventTrailData { 
 
	private String stripeEventId;
	private String stripeeventType;
	private String product;
	private String planType;
	
	public StripeEventTrailData() {
		
	}
	
	
	public StripeEventTrailData(String stripeEventId, String stripeeventType,
			String product, String planType) {
		super();
		this.stripeEventId = stripeEventId;
		this.stripeeventType = stripeeventType;
		this.product = product;
		this.planType = planType;
	}
	public String getStripeEventId() {
		return stripeEventId;
	}
	public void setStripeEventId(String stripeEventId) {
		this.stripeEventId = stripeEventId;
	}
	public String getStripeeventType() {
		return stripeeventType;
	}
	public void setStripeeventType(String stripeeventType) {
		this.stripeeventType = stripeeventType;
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
