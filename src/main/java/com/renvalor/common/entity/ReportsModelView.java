/*
 * Carries one report-table row as display strings, together with numeric and plain copies of the
 * pause-time and status values. Fields are filled through the all-arguments constructor or through
 * setters and read back through getters. Nothing is checked or derived here.
 */
package com.renvalor.common.entity;

public class ReportsModelView {

	/**
	 * Content for the row's selection cell, stored as given.
	 */
	private String checkBox;
	private String date;
	private String origin;
	private String fileName;
	/**
	 * Throughput and pause times arrive already formatted as strings, so this class does no number
	 * formatting.
	 */
	private String throughput;
	private String avgPauseTime;
	private String maxPauseTime;
	private String status;
	private String deleteBttn;
	
	/**
	 * Numeric pause times kept next to their display strings. Unlike those strings, they are 0
	 * rather than null when unset.
	 */
	private float dataOrderAvgPauseTime;
	private float dataOrderMaxPauseTime;
	/**
	 * A separate status value kept beside the displayed status.
	 */
	private String dataOrderStatus;

	/**
	 * Leaves every String null and both floats at 0 until the setters fill them.
	 */
	public ReportsModelView() {
	}

	/**
	 * Parameters follow the field order above, with the three data-order values last. All are
	 * strings except the two pause-time floats.
	 */
	public ReportsModelView(String checkBox, String date, String origin, String fileName, String throughput,
			String avgPauseTime, String maxPauseTime, String status, String deleteBttn,
			float dataOrderAvgPauseTime, float dataOrderMaxPauseTime, String dataOrderStatus) {
		super();
		this.checkBox = checkBox;
		this.date = date;
		this.origin = origin;
		this.fileName = fileName;
		this.throughput = throughput;
		this.avgPauseTime = avgPauseTime;
		this.maxPauseTime = maxPauseTime;
		this.status = status;
		this.deleteBttn = deleteBttn;
		
		this.dataOrderAvgPauseTime = dataOrderAvgPauseTime;
		this.dataOrderMaxPauseTime = dataOrderMaxPauseTime;
		this.dataOrderStatus = dataOrderStatus;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getThroughput() {
		return throughput;
	}

	public void setThroughput(String throughput) {
		this.throughput = throughput;
	}

	public String getAvgPauseTime() {
		return avgPauseTime;
	}

	public void setAvgPauseTime(String avgPauseTime) {
		this.avgPauseTime = avgPauseTime;
	}

	public String getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(String maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(String checkBox) {
		this.checkBox = checkBox;
	}

	public String getDeleteBttn() {
		return deleteBttn;
	}

	public void setDeleteBttn(String deleteBttn) {
		this.deleteBttn = deleteBttn;
	}
	
	public float getDataOrderAvgPauseTime() {
		return dataOrderAvgPauseTime;
	}

	public void setDataOrderAvgPauseTime(float dataOrderAvgPauseTime) {
		this.dataOrderAvgPauseTime = dataOrderAvgPauseTime;
	}

	public float getDataOrderMaxPauseTime() {
		return dataOrderMaxPauseTime;
	}

	public void setDataOrderMaxPauseTime(float dataOrderMaxPauseTime) {
		this.dataOrderMaxPauseTime = dataOrderMaxPauseTime;
	}

	public String getDataOrderStatus() {
		return dataOrderStatus;
	}

	public void setDataOrderStatus(String dataOrderStatus) {
		this.dataOrderStatus = dataOrderStatus;
	}

}
