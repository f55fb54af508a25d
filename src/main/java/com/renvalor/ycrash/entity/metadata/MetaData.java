/*
 * Holds the process details through setters. contains answers searches by testing each non-null
 * field in turn and stopping at the first match.
 */
package com.renvalor.ycrash.entity.metadata;

/**
 * What the agent reports about the captured process (metadata.txt).
 */
public class MetaData {

	private String hostName;
	private String processId;
	private String appName;
	private String whoami;
	private String javaVersion;
	private String OSVersion;

	/**
	 * @param lowerQuery a lower-case search text
	 * @return true when any field contains it, ignoring case.
	 */
	public boolean contains(String lowerQuery) {
		// A null query matches nothing instead of throwing.
		if (lowerQuery == null) {
			return false;
		}
		for (String field : new String[] { hostName, processId, appName, whoami, javaVersion, OSVersion }) {
			// Only the field is lower-cased, so the caller must pass a query that is already lower
			// case. For example, hostName "Web01" matches "web" but not "Web". Null fields are
			// skipped.
			if (field != null && field.toLowerCase().contains(lowerQuery)) {
				return true;
			}
		}
		return false;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getWhoami() {
		return whoami;
	}

	public void setWhoami(String whoami) {
		this.whoami = whoami;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public void setOSVersion(String OSVersion) {
		this.OSVersion = OSVersion;
	}
}
