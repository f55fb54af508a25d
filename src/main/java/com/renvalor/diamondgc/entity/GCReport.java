/*
 * Holds one report row as a plain bean, with the report's summary figures beside its file and
 * status. The figures are boxed Floats, so null can stand for a value that was never computed
 * rather than 0. Problems are kept as a list here, while the database holds them as text through
 * GCProblemType.toText and parseText.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;
import java.util.List;

/**
 * One row of the gc_report table: a GC report in a user's report list. The pause times are in
 * milliseconds.
 */
public class GCReport {

	/**
	 * Row id; 0 until set, for example before the row is stored.
	 */
	private int id;
	private String fileName;
	/**
	 * fileName is the name shown to the user, and filePath is where the file is kept; the two are
	 * set separately and may differ.
	 */
	private String filePath;
	private ReportType reportType;
	private ReportStatus status;
	/**
	 * Null until set, unlike a primitive, which would read as 0.
	 */
	private Float throughput;
	private Float avgPauseTime;
	private Float maxPauseTime;
	/**
	 * The setter keeps the list reference it is given without copying it, so later changes to that
	 * list show here.
	 */
	private List<GCProblemType> problems;
	/**
	 * Free text; nothing in this class reads or checks it.
	 */
	private String origin;
	private Date uploadedDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus status) {
		this.status = status;
	}

	public Float getThroughput() {
		return throughput;
	}

	public void setThroughput(Float throughput) {
		this.throughput = throughput;
	}

	public Float getAvgPauseTime() {
		return avgPauseTime;
	}

	public void setAvgPauseTime(Float avgPauseTime) {
		this.avgPauseTime = avgPauseTime;
	}

	public Float getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(Float maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public List<GCProblemType> getProblems() {
		return problems;
	}

	public void setProblems(List<GCProblemType> problems) {
		this.problems = problems;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Date uploadedDate) {
		this.uploadedDate = uploadedDate;
	}
}
