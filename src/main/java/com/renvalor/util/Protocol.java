/*
 * An enum whose constants print as their lower-case names, so HTTPS prints as https.
 */
package com.renvalor.util;

/**
 * The protocols a remote agent can be reached with; toString() gives the lower-case URL scheme.
 */
public enum Protocol {
	HTTP, HTTPS;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
