/*
 * Lists three payment outcomes, PAID, FAILED and CANCELLED, with no extra data.
 */
package com.renvalor.diamondgc.entity;

public enum PaymentStatus {
	PAID,
	FAILED,
	CANCELLED
}
