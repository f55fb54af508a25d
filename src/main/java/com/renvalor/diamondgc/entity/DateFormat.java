/*
 * Pairs each chart date style with two pattern strings, one for each charting format named by the
 * getters; HIDE_VALUES uses a single space for both.
 */
package com.renvalor.diamondgc.entity;

public enum DateFormat {
	HIDE_VALUES(" ", " "),
	MMM_D_HH_mm("MMM D, HH:mm", "MMM d HH:mm"),
	MONTH_DAY_hh_mm_tt("MMM' D ", "MMM d"),
	DAY_hh_mm_tt("day D' hh:mm tt", "''d hh:mm a"),
	hh_mm_tt("hh:mm tt", "hh:mm a"),
	hh_mm_ss("hh:mm:ss", "hh:mm:ss"),
	hh_mm_ss_tt("hh:mm:ss tt", "hh:mm:ss a");
	
	private String canvasJSFormat;
	private String jFreeChartFormat;
	
	DateFormat(String canvasJSFormat, String jFreeChartFormat) {
		this.canvasJSFormat = canvasJSFormat;
		this.jFreeChartFormat = jFreeChartFormat;
	}
	
	public String getCanvasJSFormat() {
		return canvasJSFormat;
	}
	
	public String getJFreeChartFormat() {
		return jFreeChartFormat;
	}
}
