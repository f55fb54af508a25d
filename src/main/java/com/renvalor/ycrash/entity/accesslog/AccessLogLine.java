/*
 * Adapts an AccessLogLine2 record to another reader's field names. Most accessors are thin aliases
 * that read and write the parent's fields, so a value set under either name is seen under both.
 * The few fields kept here take precedence when set. Otherwise getTimezone, getRequestLine and
 * getCompleteDurtionInMicroSec derive their values from the parent's fields on every call and
 * never store the result.
 */
package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.util.StringUtil;

/**
 * One access log line as AccessLogParser and AccessLogAnalyzer see it. It is the same line that
 * AccessLogParser2 fills through AccessLogElement, so it keeps its fields in AccessLogLine2: the
 * names below (ipAddress, identityOfClient, userId, timestamp) are the same fields under the
 * names of this reader (remote host, remote log name, remote user, request timestamp). What
 * AccessLogLine2 lacks is kept here: the parsed request line, the time zone and the durations as
 * logged. When a line was filled by AccessLogParser2, the request line, time zone and duration
 * are derived from its fields.
 */
public class AccessLogLine extends AccessLogLine2 {

	private RequestLine requestLine;
	private String timezone;
	private String timeInMS;
	private String objectSize;
	private String completeDurtionInMicroSec;

	/**
	 * The client address (%h); falls back to %a when only that was logged.
	 */
	public String getIpAddress() {
		// The remote host wins when both are present.
		return getRemotHost() != null ? getRemotHost() : getClientIPAddress();
	}

	public void setIpAddress(String ipAddress) {
		setRemotHost(ipAddress);
	}

	public String getIdentityOfClient() {
		return getRemoteLog();
	}

	public void setIdentityOfClient(String identityOfClient) {
		setRemoteLog(identityOfClient);
	}

	public String getUserId() {
		return getRemoteUser();
	}

	public void setUserId(String userId) {
		setRemoteUser(userId);
	}

	public String getTimestamp() {
		return getRequestTimestamp();
	}

	public void setTimestamp(String timestamp) {
		setRequestTimestamp(timestamp);
	}

	/**
	 * The zone of the request time, e.g. "-0700"; taken from the timestamp
	 * ("10/Oct/2000:13:55:36 -0700") when not set on its own.
	 */
	public String getTimezone() {
		// A value set explicitly wins; a timestamp with no space gives null.
		if (timezone == null && getRequestTimestamp() != null && getRequestTimestamp().contains(" ")) {
			return getRequestTimestamp().substring(getRequestTimestamp().lastIndexOf(' ') + 1);
		}
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * The request line; built from the logged first line (%r) or from method, path and protocol
	 * (%m %U %H) when not set. Null when none of them was logged.
	 */
	public RequestLine getRequestLine() {
		if (requestLine != null) {
			return requestLine;
		}
		if (StringUtil.isValid(getFirstRequestLine())) {
			// The %r text must split on single spaces into exactly three tokens, as in "GET /a
			// HTTP/1.1"; anything else, such as "GET /a", falls through to the separate fields.
			String[] tokens = getFirstRequestLine().trim().split(" ");
			if (tokens.length == 3) {
				return new RequestLine(tokens[0], tokens[1], tokens[2]);
			}
		}
		if (getRequestedURLPath() != null) {
			// The query string is appended to the path exactly as stored, with nothing inserted
			// between them.
			String resource = getQueryString() == null ? getRequestedURLPath() : getRequestedURLPath() + getQueryString();
			// Method and protocol may be null here; only the path is required.
			return new RequestLine(getRequestMethod(), resource, getRequestProtocol());
		}
		return null;
	}

	public void setRequestLine(RequestLine requestLine) {
		this.requestLine = requestLine;
		// Also writes method, path and protocol into the parent so AccessLogLine2 readers see the
		// same request; setting null leaves those fields as they were.
		if (requestLine != null) {
			setRequestMethod(requestLine.getRequestType());
			setRequestedURLPath(requestLine.getResource());
			setRequestProtocol(requestLine.getProtocol());
		}
	}

	/**
	 * The port as logged (%p); a value that is not a number leaves it unset.
	 */
	public void setPort(String port) {
		try {
			// Null, blank or non-numeric text such as "abc" ends in the catch and stores -1.
			setPort(Integer.parseInt(port.trim()));
		} catch (Exception e) {
			setPort(-1);
		}
	}

	public String getTimeInMS() {
		return timeInMS;
	}

	public void setTimeInMS(String timeInMS) {
		this.timeInMS = timeInMS;
	}

	public String getObjectSize() {
		return objectSize;
	}

	public void setObjectSize(String objectSize) {
		this.objectSize = objectSize;
	}

	/**
	 * The time taken to serve the request in microseconds (%D), as text; derived from the response
	 * time in seconds when only AccessLogParser2 filled the line. Null when no duration was logged.
	 */
	public String getCompleteDurtionInMicroSec() {
		if (completeDurtionInMicroSec == null && getResponseTime() > 0) {
			// A response time of 0.25 s gives "250000"; at 0 or below, the field's own value,
			// possibly null, is returned, and an explicitly set value always wins.
			return String.valueOf(Math.round(getResponseTime() * 1000000d));
		}
		return completeDurtionInMicroSec;
	}

	public void setCompleteDurtionInMicroSec(String completeDurtionInMicroSec) {
		this.completeDurtionInMicroSec = completeDurtionInMicroSec;
	}
}
