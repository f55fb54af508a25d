/*
 * Describes a storage target as six strings: a type, an endpoint URL, a region and three
 * GCS-prefixed values, all set and read through plain accessors.
 */
package com.renvalor.framework.entity;

public class Storage {
	private String type;

	private String endPointURL;

	private String region;

	/**
	 * Nothing ties the gcs fields to type; they can be set or left null whatever type holds, and
	 * no URL or region format is checked.
	 */
	private String gcsType;

	private String gcsProjectId;

	private String gcsAccountId;

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEndPointURL() {
		return this.endPointURL;
	}

	public void setEndPointURL(String endPointURL) {
		this.endPointURL = endPointURL;
	}

	public String getRegion() {
		return this.region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getGcsType() {
		return this.gcsType;
	}

	public void setGcsType(String gcsType) {
		this.gcsType = gcsType;
	}

	public String getGcsProjectId() {
		return this.gcsProjectId;
	}

	public void setGcsProjectId(String gcsProjectId) {
		this.gcsProjectId = gcsProjectId;
	}

	public String getGcsAccountId() {
		return this.gcsAccountId;
	}

	public void setGcsAccountId(String gcsAccountId) {
		this.gcsAccountId = gcsAccountId;
	}
}
