/*
 * Carries one ft_report row between FTReportDAO and its callers: map fills every field from a
 * select, while insert takes the same values as separate arguments.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;

/**
 * One row of the ft_report table: a thread dump report in a user's report list.
 */
public class FTReport {

	/**
	 * Row key, the value deleteReports takes as a report id.
	 */
	private int id;
	private String oFileName;
	private String filePath;
	/**
	 * Stored as the enum name and restored with valueOf.
	 */
	private ReportType reportType;
	/**
	 * Stored as a code and restored through ReportStatus.fromCode.
	 */
	private ReportStatus status;
	/**
	 * This and the next three totals are written once at insert: dumps in the upload, threads,
	 * thread groups and problems found.
	 */
	private int threadDumps;
	private int threadCount;
	private int threadGroups;
	private int problems;
	private String origin;
	/**
	 * Ordering key of the newest-first lists; null only when the column is null.
	 */
	private Date uploadedDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The name of the file the user uploaded.
	 */
	public String getoFileName() {
		return oFileName;
	}

	public void setoFileName(String oFileName) {
		this.oFileName = oFileName;
	}

	/**
	 * Where the dumps are stored: one path, or several joined in one line.
	 */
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

	public int getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(int threadDumps) {
		this.threadDumps = threadDumps;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(int threadGroups) {
		this.threadGroups = threadGroups;
	}

	public int getProblems() {
		return problems;
	}

	public void setProblems(int problems) {
		this.problems = problems;
	}

	/**
	 * The host an API report came from.
	 */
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
