/*
 * Carries inputs to parsing that the log does not give, at present only the wall-clock start of
 * the JVM.
 */
package com.renvalor.diamondgc.entity;

/**
 * Extra inputs to parsing that do not come from the log itself.
 */
public class OtherParameters {

	/**
	 * Wall-clock time of JVM start, used to turn uptime-only timestamps into dates.
	 */
	private GCEventCalendar initialTimeStamp;

	public GCEventCalendar getInitialTimeStamp() {
		return initialTimeStamp;
	}

	public void setInitialTimeStamp(GCEventCalendar initialTimeStamp) {
		this.initialTimeStamp = initialTimeStamp;
	}
}
