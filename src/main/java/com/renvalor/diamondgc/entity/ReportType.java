/*
 * Tells apart reports made through the web pages from those posted to the API.
 */
package com.renvalor.diamondgc.entity;

/**
 * How a report was made: uploaded through the web pages or posted to the API. Stored by name in
 * the report_type column.
 */
public enum ReportType {
	WEB,
	API;
}
