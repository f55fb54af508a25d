/*
 * Single collector kind for a GCLog, derived from the log's separate boolean flags and written
 * back to them.
 */
package com.renvalor.diamondgc.entity;

public enum GCLogType {
	
	SERIAL,
	CMS,
	G1,
	SHENANDOAH,
	Z,
	ANDROID,
	OTHER;
	
	/**
	 * Flags are checked in the order CMS, G1, Shenandoah, Z, Android, and the first one set wins.
	 * A log with both G1 and Z set reports G1. SERIAL is never returned, and a log with no flag
	 * set yields OTHER.
	 */
	public static GCLogType getGCLogType(GCLog gcLog) {
		if (gcLog == null) {
			return null;
		}
		
		if (gcLog.isCMSGCLog()) {
			return GCLogType.CMS;
		}
		
		if (gcLog.isG1GCLog()) {
			return GCLogType.G1;
		}
		
		if (gcLog.isShenandoahGCLog()) {
			return GCLogType.SHENANDOAH;
		}
		
		if (gcLog.isZGCLog()) {
			return GCLogType.Z;
		}
		
		if (gcLog.isAndroidGCLog()) {
			return GCLogType.ANDROID;
		}

		return GCLogType.OTHER;
	}
	
	/**
	 * Only sets the matching flag to true and never clears the others. SERIAL and OTHER change
	 * nothing, so getGCLogType on a fresh log then gives OTHER.
	 */
	public static void setGCLogType(GCLog gcLog, GCLogType gcLogType) {
		if (gcLog == null || gcLogType == null) {
			return;
		}
		
		switch(gcLogType) {
			case CMS:
				gcLog.setCMSGCLog(Boolean.TRUE);
				break;
			case G1:
				gcLog.setG1GCLog(Boolean.TRUE);
				break;
			case SHENANDOAH:
				gcLog.setShenandoahGCLog(Boolean.TRUE);
				break;
			case Z:
				gcLog.setZGCLog(Boolean.TRUE);
				break;
			case ANDROID:
				gcLog.setAndroidGCLog(Boolean.TRUE);
				break;
			default:
				break;
		}			
		
	}
	

}
