/*
 * Gathers separate diagnostic sections into one object: memory, operating system, class loading,
 * compilation, threading, memory pools, storage and SAML, plus system properties as a JSONObject
 * and version, host name and license expiration as strings. Every accessor stores or returns the
 * reference directly, so a caller editing a returned section or JSONObject changes what this
 * instance holds. Sections never set stay null, and nothing checks that they are filled before
 * use.
 */
package com.renvalor.framework.entity;

import org.json.JSONObject;

public class DebugInfo {
	private Memory memory;

	private OperatingSystem os;
	
	private ClassLoading classloading;

	private Compilation compilation;

	private Threading threading;

	private MemoryPool memoryPool;

	private Storage storage;

	private Saml saml;

	/**
	 * Kept as an org.json object rather than a typed class, so its keys are whatever the setter's
	 * caller put in.
	 */
	private JSONObject systemProperties;

	private String version;

	private String hostName;

	/**
	 * Text, not a date type; no format is enforced.
	 */
	private String licenseExpirationDate;
	
	
	public OperatingSystem getOs() {
		return os;
	}

	public void setOs(OperatingSystem os) {
		this.os = os;
	}

	public Memory getMemory() {
		return this.memory;
	}

	public void setMemory(Memory memory) {
		this.memory = memory;
	}

	public ClassLoading getClassloading() {
		return this.classloading;
	}

	public void setClassloading(ClassLoading classloading) {
		this.classloading = classloading;
	}

	public Compilation getCompilation() {
		return this.compilation;
	}

	public void setCompilation(Compilation compilation) {
		this.compilation = compilation;
	}

	public Threading getThreading() {
		return this.threading;
	}

	public void setThreading(Threading threading) {
		this.threading = threading;
	}

	public MemoryPool getMemoryPool() {
		return this.memoryPool;
	}

	public void setMemoryPool(MemoryPool memoryPool) {
		this.memoryPool = memoryPool;
	}

	public Storage getStorage() {
		return this.storage;
	}

	public void setStorage(Storage storage) {
		this.storage = storage;
	}

	public Saml getSaml() {
		return this.saml;
	}

	public void setSaml(Saml saml) {
		this.saml = saml;
	}

	public JSONObject getSystemProperties() {
		return this.systemProperties;
	}

	public void setSystemProperties(JSONObject systemProperties) {
		this.systemProperties = systemProperties;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getLicenseExpirationDate() {
		return this.licenseExpirationDate;
	}

	public void setLicenseExpirationDate(String licenseExpirationDate) {
		this.licenseExpirationDate = licenseExpirationDate;
	}

}
