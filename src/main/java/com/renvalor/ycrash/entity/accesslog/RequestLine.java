/*
 * Holds the three parts of a request line exactly as the caller passed them. Nothing here splits
 * or checks them, so any part may be null or empty if the parser left it so.
 */
package com.renvalor.ycrash.entity.accesslog;

/**
 * The first line of an HTTP request, e.g. "GET /index.html HTTP/1.1".
 */
public class RequestLine {

	private String requestType;
	private String resource;
	private String protocol;

	public RequestLine(String requestType, String resource, String protocol) {
		this.requestType = requestType;
		this.resource = resource;
		this.protocol = protocol;
	}

	/**
	 * The HTTP method, e.g. GET.
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * The requested path, with its query string.
	 */
	public String getResource() {
		return resource;
	}

	public String getProtocol() {
		return protocol;
	}
}
