/*
 * Decides whether full garbage collections run more often than once per hour on average, across a
 * log that covers at least six hours. doAnalyze returns null, meaning no verdict, when the log or
 * its event list is missing. Otherwise it hands off to isFrequentGCHappening, which counts FULL
 * events and divides that count by the whole hours parsed from the log's duration text.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FrequentFullGCAnalyzer extends BaseDiamondGCAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(FrequentFullGCAnalyzer.class);
	
	/**
	 * The hourly average must strictly exceed this value, so exactly one full GC per hour is not
	 * reported as frequent.
	 */
	public static final float FREQUENT_FULL_GC_THRESHOLD_PER_HR = 1;

	@Override
	public Boolean doAnalyze(GCLog gcLog, HttpServletRequest request) {
		if (gcLog == null) {
			return null;
		}
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null) {
			return null;
		}
		
		return isFrequentGCHappening(gcLog);
	}
	
	protected Boolean isFrequentGCHappening(GCLog gcLog) {
	    List<GCEvent> gcEvents = gcLog.getGcEvents();
	    int totalFullGC = 0;
	    
	    try {
	        for (GCEvent gcEvent : gcEvents) {
                if (gcEvent.getGcEventType() == GCEventType.FULL) {
                    totalFullGC++;
                }
            }
	        
	        int durationInHours;
	        String duration = GCUtil.toJVMDuration(gcLog);
	        // Only a duration ending in " hrs" is judged, and any other form falls through to
	        // FALSE. The hour count is the text before the first space. A non-numeric prefix
	        // throws into the catch, which also yields FALSE.
	        if (duration.endsWith(" hrs")) {
	            int endIndex = duration.indexOf(" ");
	            durationInHours = Integer.valueOf(duration.substring(0, endIndex));
	            // The hourly average is computed in floating point, so 11 full GCs over 6 hours
	            // exceeds 1, while 6 over 6 does not.
	            if ((durationInHours >= 6) && ((float) totalFullGC/durationInHours > FREQUENT_FULL_GC_THRESHOLD_PER_HR)) {
	                return Boolean.TRUE;
	            }
	        }
	    } catch (Exception e) {
            s_logger.error("FrequentFullGCAnalyzer failed because of: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
	    }
	    
	    return Boolean.FALSE;
	}
	
	
}
