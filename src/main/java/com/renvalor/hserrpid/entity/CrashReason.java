/*
 * Immutable pair of a ReasonType and its display text; both fields are set once in the
 * constructor, and the text may be null.
 */
package com.renvalor.hserrpid.entity;

import com.renvalor.hserrpid.ReasonType;

/**
 * One reason found for a crash: its type and the text shown for it (null for the types that have
 * no text).
 */
public class CrashReason {

	private final ReasonType reasonType;

	private final String text;

	public CrashReason(ReasonType reasonType, String text) {
		this.reasonType = reasonType;
		this.text = text;
	}

	public ReasonType getReasonType() {
		return reasonType;
	}

	public String getText() {
		return text;
	}
}
