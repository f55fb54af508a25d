/*
 * Carries the key check's result from isAuthorized to doPost and analyze.
 */
package com.renvalor.framework.entity;

/**
 * The outcome of an API key check: whether the request may go on, and, when it may, whose key it
 * was.
 */
public class AuthData {

	private boolean authorized;

	private int userId;

	private String apiKey;

	/**
	 * Used for refusals: userId stays 0 and apiKey null, so neither means anything unless
	 * isAuthorized() is true.
	 */
	public AuthData(boolean authorized) {
		this.authorized = authorized;
	}

	public AuthData(boolean authorized, int userId, String apiKey) {
		this.authorized = authorized;
		this.userId = userId;
		this.apiKey = apiKey;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public int getUserId() {
		return userId;
	}

	public String getApiKey() {
		return apiKey;
	}
}
