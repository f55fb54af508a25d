package com.renvalor.hserrpid.entity;

import java.util.ArrayList;
import java.util.List;

public class HsErrPidAnalysisResult {
	
	private HsErrPid parsedData;
	
	private String filePath;
	
	private String orignalFileName;
	
	/**
	 * Kept apart from parsedData's own jreVersion. This class never copies one into the other, so
	 * each must be set on its own.
	 */
	private String jreVersion;
	
	/**
	 * Null until the first addCrashReason or setCrashReasons, so getCrashReasons may return null.
	 */
	private List<CrashReason> crashReasons;
	
	public boolean isCrashReasonDetected() {
		// Returns false both when no reason was ever added and when the list is set but empty.
		if(crashReasons == null) {
			return Boolean.FALSE;
		}
		
		return crashReasons.size() > 0;
	}
	
	public void addCrashReason(CrashReason crashReason) {
		if(crashReasons == null) {
			crashReasons = new ArrayList<CrashReason>();
		}
		
		crashReasons.add(crashReason);
	}
	
	/**
	 * @return the parsedData
	 */
	public HsErrPid getParsedData() {
		return parsedData;
	}
	/**
	 * @param parsedData the parsedData to set
	 */
	public void setParsedData(HsErrPid parsedData) {
		this.parsedData = parsedData;
	}
	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}
	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	/**
	 * @return the orignalFileName
	 */
	public String getOrignalFileName() {
		return orignalFileName;
	}
	/**
	 * @param orignalFileName the orignalFileName to set
	 */
	public void setOrignalFileName(String orignalFileName) {
		this.orignalFileName = orignalFileName;
	}
	/**
	 * @return the crashReasons
	 */
	public List<CrashReason> getCrashReasons() {
		return crashReasons;
	}
	/**
	 * @param crashReasons the crashReasons to set
	 */
	public void setCrashReasons(List<CrashReason> crashReasons) {
		this.crashReasons = crashReasons;
	}

	public String getJreVersion() {
		return jreVersion;
	}

	public void setJreVersion(String jreVersion) {
		this.jreVersion = jreVersion;
	}

}
