/*
 * A plain data holder for a notification rule, matched by app and host, with a getter and setter
 * per field and one derived check.
 */
package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * Who is mailed when an incident of an app on a host comes in. status is "true" while the rule
 * is active.
 */
public class NotificationRule {

	public static final String ACTIVE = "true";

	private Integer id;
	private String app;
	private String host;
	private List<String> emails;
	private String status;

	public boolean isActive() {
		// The status is trimmed and compared ignoring case, so " TRUE " counts as active while
		// null or any other text does not.
		return status != null && ACTIVE.equalsIgnoreCase(status.trim());
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
