package com.renvalor.ycrash.entity;

import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

public class Incident implements Comparable {
	public static final String NO_DATA = "";
	public static final String HOST_NAME_NA = "host name n/a";
	
	private String incidentURL;
	public WhereWhenWho www;
	private MetaData metaData;
	private Notes notes;
	private String storagePath;
	public String timestampString;

	public Incident() {
		
	}
	public Incident(MetaData metaData) {
		this.metaData = metaData;
	}

	public Incident(WhereWhenWho www) {
		this.www = www;
	}

	public String appName() {
		try {
			if (metaData==null) return www.app;			
			if (!StringUtil.isValid(metaData.getAppName())) return NO_DATA;
			return SecurityUtil.forHtmlContent(metaData.getAppName());
		} catch(Exception e) {
			return NO_DATA;
		}
	}

	/**
	 * Same lookup as appName, except the MetaData host name is returned unescaped.
	 */
	public String hostName() {
		try {
			if (metaData==null) return www.de;
			if (!StringUtil.isValid(metaData.getHostName())) return NO_DATA;
			return metaData.getHostName();
		} catch(Exception e) {
			return NO_DATA;
		}
	}

	public String getData(IncidentStatsType statType) {
		if (statType == null) {
			return null;
		}

		switch (statType) {
		case APP:
			return appName();
		case HOST:
			return hostName();
		case MONTH:
			// This case is outside any try, so a null www throws NullPointerException here.
			return www.yy + "-" + www.mm;
		default:
			return null;
		}
	}

	public String getIncidentURL() {
		return incidentURL;
	}

	public void setIncidentURL(String incidentURL) {
		this.incidentURL = incidentURL;
	}

	public WhereWhenWho getwww() {
		return www;
	}

	public void setwww(WhereWhenWho www) {
		this.www = www;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metadata) {
		this.metaData = metadata;
	}

	/**
	 * Built once and cached in timestampString, so later changes to www are not reflected. dd is
	 * left-padded to two characters; for example, yy "2024", mm "03", dd "7" and ts "1200" give
	 * "20240307-1200".
	 */
	public String getTimeStampString() {
		if (timestampString != null) {
			return timestampString;
		}
		
		String dd = www.dd;
		if (dd.length() < 2) {
			dd = "0" + dd;
		}
		
		timestampString = www.yy + www.mm + dd + "-" + www.ts;
		return timestampString;
	}

	/**
	 * Compares the argument's timestamp string to this one's, so sorting puts larger strings
	 * first. Returns -1 if either www is null.
	 */
	@Override
	public int compareTo(Object o) {
		Incident incident = (Incident) o;

		if (incident.www == null || this.www == null) {
			return -1;
		}

		return incident.getTimeStampString().compareTo(this.getTimeStampString());
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

}
