/*
 * Mutable bean whose three fields become the JSON keys status, message and results by their names.
 * Each field starts at its Java default, so an unset response carries status false.
 */
package com.renvalor.entity;

/**
 * The JSON answer of the ycrash form servlets, written with Gson: status (success or not), a
 * message for the user and, on success, a result such as a report URL.
 */
public class Response {

	private boolean status;
	private String message;
	private String results;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResults() {
		return results;
	}

	public void setResults(String results) {
		this.results = results;
	}
}
