/*
 * Picks out the GC events whose pause meets or exceeds a limit. The limit is the GCThreshold given
 * to setThreshold when that value is positive; otherwise it is the GC_MAX_PAUSE_TIME threshold for
 * the app name and request. If the GCStats given to setGCStats reports at least one pause,
 * stop-the-world times are compared; otherwise each event's real time is used. Both setters must
 * run before doAnalyze for their values to count.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LongPauseAnalyzer extends BaseDiamondGCAnalyzer {

	//60 Seconds
	public static long PAUSE_TIME_LIMIT_DANGER_SEC = 60;
		
	private GCStats gcStats;
	private GCThreshold threshold;
	
	private HttpServletRequest request;
	public LongPauseAnalyzer() {
		
	}
	
	public LongPauseAnalyzer(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public List<GCEvent> doAnalyze(GCLog gcLog4j, HttpServletRequest request) {
		
		if (gcLog4j == null) {
			return null;
		}
		
		List<GCEvent> gcEvents = gcLog4j.getGcEvents();
		if (gcEvents == null) {
			return null;
		}
		
		// This is chosen once per call. A null gcStats, null pause stats or a zero pause count
		// keeps the real-time comparison for every event.
		boolean useSTWTime = Boolean.FALSE;
		if (gcStats != null && gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0){
			useSTWTime = Boolean.TRUE;
		}
		
		List<GCEvent> longPauses = new ArrayList<GCEvent>();
		// App name comes from the request given at construction; the threshold lookup uses the current request.
		float pauseTimeLimit = getPauseTimeLimit(gcLog4j, threshold, YCUtil.appName(this.request), request);
		for (GCEvent gcEvent : gcEvents) {
			GCTime gcTime = gcEvent .getGcTime();
			if (gcTime == null) {
				continue;
			}
			
			float actualTime = 0;
			if (useSTWTime) {
				
				List<Float> phasesSTWTimes = gcEvent.getGcTime().getPhaseSTWTimes();
				if (phasesSTWTimes != null && phasesSTWTimes.size() > 0) {
					// The event is added once when any phase reaches the limit. The event's
					// overall STW time is then not checked.
					for (Float phaseSTWTime : phasesSTWTimes) {
						if (phaseSTWTime >= pauseTimeLimit) {
							longPauses.add(gcEvent);
							break;
						}
					}
					continue;
				}
				
				// A missing STW time counts as 0, so such an event is reported only when the limit
				// is 0 or below.
				actualTime = gcTime.getSTWTime() != null ? gcTime.getSTWTime() : 0;	
			}
			else {
				actualTime = gcTime.getRealTime();
			}
			
			// The comparison is inclusive: with a limit of 2.0, an event of exactly 2.0 is
			// reported.
			if (actualTime >= pauseTimeLimit) {
				longPauses.add(gcEvent);
			}
		}
		return longPauses;
	}
	
	/**
	 * A positive configured limit wins, so 1.5 is returned as is. A zero or negative value, or a
	 * null threshold, falls through to the GC_MAX_PAUSE_TIME lookup.
	 */
	public static float getPauseTimeLimit(GCLog gcLog, GCThreshold gcThreshold, String appName, HttpServletRequest request) {
		if (gcThreshold != null && gcThreshold.getPauseTimeLimit() > 0) {
			return gcThreshold.getPauseTimeLimit();
		}
		
		if (gcLog != null && gcLog.isSingleGeneration()) {
			return Threshold.GC_MAX_PAUSE_TIME.value(appName, request);
		}
		return Threshold.GC_MAX_PAUSE_TIME.value(appName, request);
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}
	
	public void setThreshold(GCThreshold threshold) {
		this.threshold = threshold;
	}

}
