/*
 * Maps each alert source to lowercase text, which toString returns and fromName matches exactly.
 */
package com.renvalor.ycrash.entity.alert;

public enum AlertSource {
	
	APPD("appd"),
	DATADOG("datadog"),
	PROMETHEUS("prometheus"),
	GRAFANA("grafana"),
	NEW_RELIC("newrelic"),
	ELK("elk"),
	DYNATRACE("dynatrace");
	
	private String name;
	
	private AlertSource(String nameText) {
		name = nameText;
	}
	
	/**
	 * Searches case-sensitively in declaration order and returns null for unknown text; a null
	 * sourceParam throws NullPointerException.
	 */
	public static AlertSource fromName(String sourceParam) {
		for(AlertSource aSource : values()) {
			if(sourceParam.equals(aSource.name)) {
				return aSource;
			}
		}
		return null;
	}
	
	public String toString() {
		return name;
	}
}
