/*
 * Names the two answer formats and the MIME type written for each; BaseAPIServlet.acceptType picks
 * one, JSON by default.
 */
package com.renvalor.framework.api;

/**
 * The formats an API answer can be written in.
 */
public enum AcceptType {
	JSON("application/json"),
	XML("application/xml");

	private final String contentType;

	AcceptType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the MIME type of this format, e.g. "application/json".
	 */
	public String contentType() {
		return contentType;
	}
}
