/*
 * Carries one quote request between the quote table and its callers, with Lombok getters and
 * setters. seats and api are kept as strings.
 */
package com.renvalor.common.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One quote request (table quote).
 */
@Getter
@Setter
public class QuoteData {

	private int id;
	private String name;
	private String email;
	private String country;
	private String seats;
	private String api;
	private String comments;
	private String product;
	private Status status;
	private String phoneNum;
}
