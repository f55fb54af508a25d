/*
 * Carries one fin decision through setters. Actions and tags are sets, so a repeated command or
 * tag is kept only once. The timestamp stays a string in the same yyyy-MM-ddTHH-mm-ss form that
 * WhereWhenWho.timestamp builds.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Set;

/**
 * The answer of the M3 fin decision: the actions the agent is to take (e.g. "capture 1234"), the
 * reasons as tags, and when it was decided (yyyy-MM-ddTHH-mm-ss).
 */
public class M3FinResponse {

	private Set<String> actions;
	private Set<String> tags;
	private String timestamp;

	public Set<String> getActions() {
		return actions;
	}

	public void setActions(Set<String> actions) {
		this.actions = actions;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
