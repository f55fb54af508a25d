/*
 * Carries one bill row between the database layer and its callers as a plain bean with no logic.
 * Each field is set and read through its own accessor pair. Until a setter runs, userId and amount
 * are 0 and every other field is null.
 */
package com.renvalor.diamondgc.entity;

import java.sql.Timestamp;

/**
 * One row of the bill table: a payment attempt of a user for a product and plan.
 */
public class GCBillData {

	/**
	 * Id of the user who made this payment attempt, 0 until set.
	 */
	private int userId;
	private int amount;
	/**
	 * Result of the attempt; failureReason is meant to be read together with it.
	 */
	private PaymentStatus status;
	private String failureReason;
	/**
	 * Id of the payment on the gateway side, as text.
	 */
	private String paymentGatewayId;
	private String product;
	private String planType;
	/**
	 * billingDate and lastUpdated are kept as SQL timestamps, so they hold date and time of day.
	 */
	private Timestamp billingDate;
	private Timestamp lastUpdated;
	/**
	 * invoiceNumber and receiptNumber are opaque text and are never parsed here.
	 */
	private String invoiceNumber;
	private String receiptNumber;
	/**
	 * Held as text, so leading zeros in the digits are kept.
	 */
	private String last4Digits;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public PaymentStatus getStatus() {
		return status;
	}

	public void setStatus(PaymentStatus status) {
		this.status = status;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public String getPaymentGatewayId() {
		return paymentGatewayId;
	}

	public void setPaymentGatewayId(String paymentGatewayId) {
		this.paymentGatewayId = paymentGatewayId;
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

	public Timestamp getBillingDate() {
		return billingDate;
	}

	public void setBillingDate(Timestamp billingDate) {
		this.billingDate = billingDate;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getLast4Digits() {
		return last4Digits;
	}

	public void setLast4Digits(String last4Digits) {
		this.last4Digits = last4Digits;
	}
}
