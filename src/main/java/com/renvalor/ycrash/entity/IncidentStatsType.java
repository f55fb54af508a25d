/*
 * Grouping keys that Incident.getData maps to app, host or year-month.
 */
package com.renvalor.ycrash.entity;

public enum IncidentStatsType {
	APP, 
	HOST, 
	MONTH;
}
