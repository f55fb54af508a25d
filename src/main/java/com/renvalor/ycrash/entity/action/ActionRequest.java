/*
 * Carries one Action API call. Jackson writes key, actions and waitFor as the request body, and
 * the endpoint is kept only so the sender knows where to post it.
 */
package com.renvalor.ycrash.entity.action;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * One call of the agent's Action API. Serialised as its payload, {"key", "actions", "waitFor"};
 * the endpoint (protocol://host:port/action) is where it goes, not part of it.
 */
public class ActionRequest {

	@JsonIgnore
	private String endpoint;
	private String key;
	private List<String> actions;
	private Boolean waitFor;

	/**
	 * Marked ignored on the getter as well as on the field, so Jackson leaves the endpoint out of
	 * the serialised body.
	 */
	@JsonIgnore
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<String> getActions() {
		return actions;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public Boolean getWaitFor() {
		return waitFor;
	}

	public void setWaitFor(Boolean waitFor) {
		this.waitFor = waitFor;
	}
}
