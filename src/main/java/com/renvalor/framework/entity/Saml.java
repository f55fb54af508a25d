/*
 * Holds one enablement value as a String, not a boolean; unset reads null.
 */
package com.renvalor.framework.entity;

public class Saml {
	private String isEnabled;

	public String getIsEnabled() {
		return this.isEnabled;
	}

	public void setIsEnabled(String isEnabled) {
		this.isEnabled = isEnabled;
	}
}
