/*
 * Decides whether a GC log shows a memory leak. Events must span at least ten minutes, the last
 * event must not reclaim 80% or more of the heap, and the final heap must not be known to be under
 * 80% of the heap. Single-generation logs then go to a reclamation analysis over the final ten
 * minutes. Other logs use the consecutive full GC stats when they flag a problem at the end.
 * Failing that, G1 or IBM logs with at least 100 events whose heap grew by more than 3% also get
 * the reclamation analysis. setHeapStats and setConsecutiveFullGCStats must run before doAnalyze.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MemoryLeakAnalyzer   extends BaseDiamondGCAnalyzer {
	
	public static final int	MAX_REPEATED_FULL_GC_COUNT						=  5;
	public static final int	G1_MAX_REPEATED_FULL_GC_COUNT					= 100;
	/**
	 * Ten minutes in milliseconds. It is both the minimum span of the log and the width of the
	 * window that doReclamationAnalysis examines.
	 */
	public static final int MINUTES_10 										= 600000;
	private JVMHeapStats heapStats;
	
	private ConsecutiveFullGCStats consecutiveFullGCStats;
	
	public  static final int THRESHOLD_PERCENTAGE 							= 5; // default 5
	public  static final int G1_THRESHOLD_PERCENTAGE 						= 3; // default 3
	public  static final int BEST_RECLAIMED_PERCENTAGE						= 80;
	/**
	 * This is the share, in percent, of low-reclaim events that doReclamationAnalysis needs before
	 * it reports a leak.
	 */
	public  static final int TWENTY_PERCENTAGE								= 80;
	
	@Override
	public Boolean doAnalyze(GCLog gc, HttpServletRequest request) {
		
		if (gc == null) {
			return Boolean.FALSE;
		}
		
		List<GCEvent> gcEvents = gc.getGcEvents();
		if (gcEvents == null || gcEvents.isEmpty()) {
			return Boolean.FALSE;
		}
		
		// Check overall analysis time.
		GCEvent firstEvent = gcEvents.get(0);
		GCEvent lastGCEvent = gcEvents.get(gcEvents.size() -1);
		// A log spanning under ten minutes, for example 540000 ms, is never reported as a leak.
		if (GCUtil.timeDiffInMs(firstEvent, lastGCEvent) < MINUTES_10) {
		    return Boolean.FALSE;
		}

		// No leak if the last GC event reclaimed a large share of the heap.
		if (reclaimedBytesGreaterThanThreshold(lastGCEvent, BEST_RECLAIMED_PERCENTAGE, heapStats)) {
		    return Boolean.FALSE;
		}
	
		// Check if the end heap size is under threshold.
		Boolean isEndHeapSizeGreaterThanThreshold = endHeapSizeGreaterThanThreshold(gc, BEST_RECLAIMED_PERCENTAGE, heapStats);
		// A null result, meaning the size could not be computed, lets the analysis go on; only a
		// definite FALSE stops it. With a 1000 MB heap, a final heap of 700 MB is under 80% and
		// ends here with FALSE.
		if (isEndHeapSizeGreaterThanThreshold != null && !isEndHeapSizeGreaterThanThreshold) {
		    return Boolean.FALSE;
		}
		
		if (gc.isSingleGeneration()) {
			
			// Single generation logs go straight to the reclamation analysis.
			return doReclamationAnalysis(gcEvents, heapStats);
			
		} else {
	        if ((consecutiveFullGCStats != null) && consecutiveFullGCStats.isProblemAtEnd()) {
	        	
	        	// Only the last recorded run of consecutive full GCs is examined.
	        	int consecutiveGCEventsCount = consecutiveFullGCStats.getConsecutiveGCEvents().size();
	        	ConsecutiveGCEvent lastEvent = consecutiveFullGCStats.getConsecutiveGCEvents().get(consecutiveGCEventsCount -1);
	        	
	            int totalCount = lastEvent.getConsecutiveOccuranceCount();
	            int thresholdCrossedCount = 0;
	            
	            for (GCEvent gcEvent : lastEvent.getConsecutiveFullGCEvents()) {
	            	try {
		                if (reclaimedBytesLessThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
		                	thresholdCrossedCount++;
		                }
	            	}
	            	catch (IllegalStateException e) {
	            		// Subtract if data is invalid.
	            		totalCount--;
	            	}
	            }

            	// More than half of the valid events must reclaim at most 5%. With 6 events, 1
            	// invalid and 3 low, 3/5 = 60% gives TRUE. If every event is invalid, 0/0 is NaN
            	// in float and the result is FALSE.
            	if (((float)thresholdCrossedCount/totalCount) * 100 > 50) {
            		return Boolean.TRUE;
	            }
            	else {
            		return Boolean.FALSE;
            	}
	        }
        	else if (gc.isG1GCLog() || gc.isIBMGCLog()) {
        		// For G1GC apply 100 max repeated GC count
        		
        		int eventStart = gcEvents.size() - G1_MAX_REPEATED_FULL_GC_COUNT;
        		
        		// Very less iterations, should not attempt.
        		if (eventStart < 0) {
        			return Boolean.FALSE;
        		}
        		
        		// Returns TRUE when growth from the first to the last heap size is at most 3% of
        		// the last. A flat or shrinking heap is therefore not called a leak.
        		if (isInitialFinalEventHeapSizeSame(gc, heapStats)) {
	            	return Boolean.FALSE;
	            }
        		
        		// Return G1GC result.
        		return doReclamationAnalysis(gcEvents, heapStats);
	        }
        }
        return Boolean.FALSE;
	}

	/**
	 * Walks the ten-minute window and stops after 100 readable events. An event reclaiming at most
	 * 3% counts as low. An event that is not low but reclaimed at least 5% of the heap ends the
	 * analysis with FALSE. Events between the two only add to the valid count. Unreadable events
	 * throw IllegalStateException and are skipped uncounted.
	 */
	private static Boolean doReclamationAnalysis(List<GCEvent> gcEvents, JVMHeapStats heapStats) {
		int consecutiveFullGC = 0;
		int validatDataPointsCount = 0;
		
		// Get the latest X minute of data, instead of getting all of them.
		List<GCEvent> lastFewMinutesGCEvents = lastFewMinutesEvents(gcEvents);
		

		for (int counter = lastFewMinutesGCEvents.size() -1; counter >= 0; --counter) {
			
			if (validatDataPointsCount == G1_MAX_REPEATED_FULL_GC_COUNT) {
				break;
			}
			
			try {
				GCEvent gcEvent = lastFewMinutesGCEvents.get(counter);
				if (reclaimedBytesLessThanThreshold(gcEvent, G1_THRESHOLD_PERCENTAGE, heapStats)) {
					consecutiveFullGC++;
				} else if (reclaimedBytesGreaterThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
					return Boolean.FALSE;
				}
				
				validatDataPointsCount++;
			}
			catch (IllegalStateException e) {
				//discard and continue further.
			}
		}

		// 85 low events out of 100 valid gives 85% and TRUE. With no valid events, 0/0 is NaN and
		// the result is FALSE.
		if (((float)consecutiveFullGC/validatDataPointsCount) * 100 >= TWENTY_PERCENTAGE) {
			return Boolean.TRUE;
		}
		else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Returns the last few minutes of data points.
	 * @param gcEvents - This is the actual GCEvents read from GC.
	 * @return - Last few minutes of events, based on the threshold. (Currently set to last 10 minutes)
	 */
	private static List<GCEvent> lastFewMinutesEvents(List<GCEvent> gcEvents) {
		GCEvent lastEvent = gcEvents.get(gcEvents.size()-1);
		List<GCEvent> lastFewMinutesEvents = new ArrayList<GCEvent>();
		lastFewMinutesEvents.add(lastEvent); // Add the last one
		
		// Walks from newest to oldest, so the result is ordered newest first. It keeps each event
		// less than ten minutes before the last one.
		for (int counter = gcEvents.size()-1; counter >= 0; --counter) {
			GCEvent gcEvent = gcEvents.get(counter);
			if (GCUtil.timeDiffInMs(gcEvent, lastEvent)	< MINUTES_10) {
				lastFewMinutesEvents.add(gcEvent);
			}
		}
		return lastFewMinutesEvents;
	}

	public static boolean isInitialFinalEventHeapSizeSame(GCLog gc, JVMHeapStats heapStats) {
		try {
			// The percentage is taken of the last size. First 950 and last 1000 give 50/1000*100 =
			// 5%, which is above 3%, so the result is FALSE. Any exception is logged and also
			// yields FALSE.
			long difference = GCUtil.lastValidOverallHeapSize(gc) - GCUtil.firstValidOverallHeapSize(gc);
			float differencePercentage = (float) difference / GCUtil.lastValidOverallHeapSize(gc) * 100;
			if (differencePercentage <= G1_THRESHOLD_PERCENTAGE) {
	            return Boolean.TRUE;
	        }
		}
		catch (Exception e) {
			s_logger.error("Failed to compute isInitialFinalEventHeapSizeSame(): " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}

	public static boolean reclaimedBytesLessThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		
		Long reclaimedSize = 0l;
		// A missing start or end size throws IllegalStateException, which both callers catch so
		// they can drop the event.
		if ((gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getStartHeapSize() == null || gcEvent.getOverallSize().getEndHeapSize() == null)) {
            throw new IllegalStateException("Invalid Data point");
        }
		
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		
		// The base is the event's allocated size when present, otherwise the heap's overall size.
		// Start 900, end 880 and allocated 1000 at 3% gives 20 <= 30, so true. A negative reclaim,
		// where the heap grew, is always true.
		Long overallSize = gcEvent.getOverallSize().getAllocatedSize() != null ? gcEvent.getOverallSize().getAllocatedSize() : heapStats.getOverallSize();
		if (reclaimedSize < 0 || 
				reclaimedSize <= (thresholdPercentage/100f) * overallSize) {
			return Boolean.TRUE;
		}
		else {
			return Boolean.FALSE;
		}
	}
	
	public static boolean reclaimedBytesGreaterThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		
		Long reclaimedSize = 0l;
		// Missing sizes give false here rather than an exception. The base is always the heap's
		// overall size: with a 1000 heap at 80%, reclaiming 850 gives true.
		if ((gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getStartHeapSize() == null || gcEvent.getOverallSize().getEndHeapSize() == null)) {
			return Boolean.FALSE;
		}
		
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		if (reclaimedSize >= (thresholdPercentage/100f) * heapStats.getOverallSize()) {
			return Boolean.TRUE;
		}
		else {
			return Boolean.FALSE;
		}
	}
	
	public static Boolean endHeapSizeGreaterThanThreshold(GCLog gc, int thresholdPercentage,  JVMHeapStats heapStats) {
		
		try {
			Long endHeapSize = GCUtil.lastValidOverallHeapSize(gc);
			// Returns null when an exception occurs. doAnalyze does not treat null as ruling out a
			// leak.
			if (endHeapSize >= (thresholdPercentage/100f) * heapStats.getOverallSize()) {
				return Boolean.TRUE;
			}
			else {
				return Boolean.FALSE;
			}	
		}
		catch (Exception e) {
			s_logger.info("Failed to compute endHeapSizeGreaterThanThreshold: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats stats) {
		this.consecutiveFullGCStats = stats;
	}

}
