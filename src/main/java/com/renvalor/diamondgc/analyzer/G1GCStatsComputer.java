/*
 * Aggregates G1 collector events by event subtype into per-subtype count, time, minimum, maximum
 * and interval statistics, which doAnalyze returns as a map. The same pass sends each timed event
 * either to a pause list (stop-the-world phases and full collections) or to a concurrent list.
 * After the loop, the map and both lists are reduced into the totalStats, pauseGCTimeStats and
 * concurrentGCTimeStats fields, which callers read through the getters once doAnalyze has run.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class G1GCStatsComputer extends BaseDiamondGCAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(G1GCStatsComputer.class);
    
    /**
     * These three fields are set only at the end of a doAnalyze call that reaches the event loop;
     * early returns leave them as an earlier call left them, or null.
     */
    private GCSubTypeStats totalStats;
    private GCTimeStats pauseGCTimeStats;
    private GCTimeStats concurrentGCTimeStats;
    
    public GCSubTypeStats getTotalStats() {
        return totalStats;
    }
   
    /**
     * Read the gcLog and compute Statistics of GCEVents by their g1GCsubtypes
     */
    @Override
    public Object doAnalyze(GCLog gcLog, HttpServletRequest request) {
        Map<GCEventSubType, GCSubTypeStats> g1GCSubtypesStats = new HashMap<GCEventSubType, GCSubTypeStats>();
        List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
        List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();
        float gcTime;
        
        // An absent or empty event list gives an empty map. A log that is not G1, or is in the
        // Java 9 multi-line form, gives null instead, so callers can tell unsupported input from
        // empty input.
        if ((gcLog == null) || (gcLog.getGcEvents() == null) ||
            (gcLog.getGcEvents().size() == 0)) {
            return g1GCSubtypesStats;
        }
        
        if (!gcLog.isG1GCLog() || 
            gcLog.isJava9MultiLineGCLog()) {
            return null;
        }
        
        for (GCEvent gcEvent : gcLog.getGcEvents()) {
            try {
                GCEventSubType key = gcEvent.getGCEventSubType();
                
                GCSubTypeStats value = g1GCSubtypesStats.get(key);
                // The first event of a subtype creates its entry, so the map holds only subtypes
                // that actually occur.
                if (value == null) {
                    value = new GCSubTypeStats(key);
                    g1GCSubtypesStats.put(key, value);
                }
                
                // An event without a time record is still counted, with a time of 0, which can
                // pull the subtype's minimum down to 0; such an event is left out of both the
                // pause and concurrent lists below.
                gcTime = (gcEvent.getGcTime() != null) ? gcEvent.getGcTime().getRealTime() : 0;
                
                value.incrementCount();
                value.addGCTime(gcTime);
                if (gcTime < value.getRawMinTime()) {
                    value.setMinTime(gcTime);
                }
                if (gcTime > value.getRawMaxTime()) {
                    value.setMaxTime(gcTime);
                }
                value.addGCInterval(gcEvent.getWhen());
                
                if (gcEvent.getGcTime() != null) {
                    // Pause GC times are the stop-the-world phases and full GCs
                    if (key.isSTWPhase() || gcEvent.getGcEventType() == GCEventType.FULL) {
                        pauseGCTimes.add(gcEvent.getGcTime());
                    } else {
                        concurrentGCTimes.add(gcEvent.getGcTime());
                    }
                }
            } catch (Exception e) {
                // A failure on one event is logged and the event skipped, but updates already
                // applied to its subtype entry before the failure are kept.
                s_logger.error("Failed to compute OneGCTypeStats: " + ExceptionUtil.getBriefDetails(e));
            }
        }
        
        // These reductions need every event, so they run after the loop; computeTotalStats returns
        // null for an empty map.
        totalStats = computeTotalStats(g1GCSubtypesStats);
        pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
        concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
        
        return g1GCSubtypesStats;
    }
    
    /**
     * Merges all subtype entries into one. Counts, intervals, total times and valid-interval
     * counts are summed, the largest maximum and smallest minimum are kept, and every per-subtype
     * time list is concatenated. For example, entries with maximums 0.2 and 0.5 and minimums 0.01
     * and 0.03 give a maximum of 0.5 and a minimum of 0.01. Returns null for a null or empty map.
     */
    public GCSubTypeStats computeTotalStats(Map<GCEventSubType, GCSubTypeStats> g1GCSubtypesStats) {
        if ((g1GCSubtypesStats == null) || (g1GCSubtypesStats.size() == 0)) {
            return null;
        }
        
        Iterator<GCEventSubType> iterator = g1GCSubtypesStats.keySet().iterator();
        
        int totalCount = 0;
        long totalInterval = 0;
        // The minimum starts at positive infinity, so the first entry's minimum always replaces
        // it; the maximum starts at 0, so any positive maximum replaces it.
        float totalMaxTime = 0, totalMinTime = Float.POSITIVE_INFINITY;
        long totalGCInterval = 0;
        float totalTotalTime = 0;
        long totalGCIntervalCount = 0;
        List<Float> totalGCTimes = new ArrayList<Float>();
        
        while(iterator.hasNext()) {
            GCEventSubType key = iterator.next();
            GCSubTypeStats value = g1GCSubtypesStats.get(key);
            
            totalCount = totalCount + value.getCount();
            totalInterval = totalInterval + value.getInterval();
            
            if (totalMaxTime < value.getMaxTime()) {
                totalMaxTime = value.getMaxTime();
            }
            
            if (totalMinTime > value.getMinTime()) {
                totalMinTime = value.getMinTime();
            }
            
            totalGCTimes.addAll(value.getGcTimes());
            totalGCInterval = totalGCInterval + value.getTotalGCInterval();
            totalTotalTime = totalTotalTime + value.getTotalTime();
            totalGCIntervalCount = totalGCIntervalCount + value.getValidGCIntervalCount();
        }
        
        GCSubTypeStats totalStats = new GCSubTypeStats();
        totalStats.setCount(totalCount);
        totalStats.setInterval(totalInterval);
        totalStats.setMaxTime(totalMaxTime);
        totalStats.setMinTime(totalMinTime);
        totalStats.setGcTimes(totalGCTimes);
        totalStats.setTotalGCInterval(totalGCInterval);
        totalStats.setTotalTime(totalTotalTime);
        totalStats.setValidGCIntervalCount(totalGCIntervalCount);
        
        return totalStats;
    }

    public GCTimeStats getPauseGCTimeStats() {
        return pauseGCTimeStats;
    }

    public GCTimeStats getConcurrentGCTimeStats() {
        return concurrentGCTimeStats;
    }
}
