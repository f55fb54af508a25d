/*
 * Maps each report verdict to the one-letter code stored in the report tables, and maps a code
 * back through fromCode.
 */
package com.renvalor.framework.entity;

/**
 * The verdict of a report. The report tables' status column holds the code.
 */
public enum ReportStatus {
	GOOD("G"),
	DETECTED_PROBLEMS("D"),
	SHORT_DURATION("S"),
	FAILED_TO_PARSE("F");

	private final String code;

	ReportStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return the status with this code, or null for null or an unknown code
	 */
	public static ReportStatus fromCode(String code) {
		for (ReportStatus status : values()) {
			// The comparison is called on the constant's own code, so a null argument matches
			// nothing and falls through to null.
			if (status.code.equals(code)) {
				return status;
			}
		}
		return null;
	}
}
