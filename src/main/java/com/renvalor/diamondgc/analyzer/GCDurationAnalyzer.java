/*
 * Builds a histogram of GC durations for the heap statistics, where each group covers a
 * fixed-width range of times and holds how many collections fell in it. computeGCDurationSummary
 * uses pause times when the pause statistics hold any, and otherwise every timed event in the log,
 * then stores the groups on the GC statistics. A group width of 0 means automatic: the width is
 * derived from the maximum time and exactly ten groups are built. A caller-given width builds as
 * many groups as needed to pass the maximum. Empty groups are removed before the list is stored.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCDurationAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(HeapStatsComputer.class);
    
    /**
     * The number of groups built when the width is chosen automatically.
     */
    public static final int MAX_GROUPS = 10;
    
    public static void computeGCDurationSummary(JVMHeapStats jvmHeapStats, GCLog gcLog) {
        // A width of 0 selects the automatic width and the ten-group layout.
        computeGCDurationSummary(jvmHeapStats, gcLog, 0);
    }
    
    public static void computeGCDurationSummary(JVMHeapStats jvmHeapStats, GCLog gcLog, float groupInterval) {
        try {
            GCStats gcStats = jvmHeapStats.getGCStats();
            List<GCDurationGroup> gcDurationGroups = null;
            
            // Marks the summary as pause-based before grouping; the other branch leaves the flag
            // as it was.
            if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
                gcStats.setPauseGCDurationSummary(Boolean.TRUE);
                gcDurationGroups = computePauseGCDurationSummary(jvmHeapStats, gcLog, groupInterval);
            } else {
                gcDurationGroups = computeNormalGCDurationSummary(jvmHeapStats, gcLog, groupInterval);
            }
            gcStats.setGcDurationGroups(gcDurationGroups);
        } catch (Exception e) {
            // A failure is logged, and if it happens before the store, the previously stored
            // groups stay in place.
            s_logger.error("Failed to computeGCDurationSummary: " + ExceptionUtil.getDetails(e));
        }
    }
   
    private static List<GCDurationGroup> computePauseGCDurationSummary(JVMHeapStats jvmHeapStats, GCLog gcLog, float groupInterval) {
        try {
            boolean isUnlimitedGroups = Boolean.TRUE;
            GCStats gcStats = jvmHeapStats.getGCStats();
            if (groupInterval == 0f) {
                groupInterval = computeGroupInterval(gcStats.getPauseGCTimeStats().getMaxTime());
                isUnlimitedGroups = Boolean.FALSE;
            }
            
            return computeGCDurationGroup(groupInterval, gcStats.getPauseGCTimeStats().getMaxTime(), gcStats.getPauseGCTimeStats().getGcTimes(), isUnlimitedGroups);
        } catch (Exception e) {
            s_logger.error("Failed to computePauseGCDurationSummary: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Chooses a width one decimal step below the maximum's magnitude, so ten groups reach the
     * maximum: 0.05 gives 0.01, 0.7 gives 0.1 and 4 gives 1. Above 10, the width is the maximum
     * divided by ten, rounded up to a whole number, so 25 gives 2.5, rounded to 3, and ten groups
     * reach 30.
     */
    private static float computeGroupInterval(float maxTime) {
        float groupInterval = 0.0f, groupIntervalFloat;
        
        if (maxTime <= 0.001) {
            groupInterval = 0.0001f;
        } else if (maxTime <= 0.01) {
            groupInterval = 0.001f;
        } else if (maxTime <= 0.1) {
            groupInterval = 0.01f;
        } else if (maxTime <= 1) {
            groupInterval = 0.1f;
        } else if (maxTime <= 10) {
            groupInterval = 1;
        } else {
            groupIntervalFloat = maxTime / MAX_GROUPS;
            groupInterval = (int) Math.ceil(groupIntervalFloat);
        }
        
        return groupInterval;
    }
    
    private static List<GCDurationGroup> computeNormalGCDurationSummary(JVMHeapStats jvmHeapStats, GCLog gcLog, float groupInterval) {
        try {
            boolean isUnlimitedGroups = Boolean.TRUE;
            GCStats gcStats = jvmHeapStats.getGCStats();
            
            if (groupInterval == 0f) {
                groupInterval = computeGroupInterval(gcStats.getGCMaxTime());
                isUnlimitedGroups = Boolean.FALSE;
            }
            
            // Events without a time record are skipped; the pause path instead takes its time list
            // ready-made from the pause statistics.
            List<Float> gcTimes = new ArrayList<Float>();
            List<GCEvent> gcEvents = gcLog.getGcEvents();
            for (GCEvent gcEvent : gcEvents) {
                if (gcEvent.getGcTime() == null) {
                    continue;
                }
                
                gcTimes.add(gcEvent.getGcTime().getRealTime());
            }
            
            return computeGCDurationGroup(groupInterval, gcStats.getGCMaxTime(), gcTimes, isUnlimitedGroups);
        } catch (Exception e) {
            s_logger.error("Failed to computeNormalGCDurationSummary: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Lays out the empty groups, then counts each time into the first group whose inclusive range
     * holds it. Because both ends are inclusive, a time on a boundary goes to the lower group: 1.0
     * with groups 0 to 1 and 1 to 2 lands in the first. A time above the last group's end matches
     * no group and is not counted.
     */
    private static List<GCDurationGroup> computeGCDurationGroup(float groupInterval, float maxTime, List<Float> gcTimes, boolean isUnlimitedGroups) {
        List<GCDurationGroup> gcDurationGroups = new ArrayList<GCDurationGroup>();
        
        if (isUnlimitedGroups) {
            gcDurationGroups = buildUnlimitedGroups(groupInterval, maxTime);
        } else {
            gcDurationGroups = buildLimitedGroups(groupInterval, maxTime);
        }
        
        for (Float gcTime : gcTimes) {
            if (gcTime == null) {
                continue;
            }
            
            for (GCDurationGroup gcDurationGroup : gcDurationGroups) {
                if (isCorrectGroup(gcDurationGroup, gcTime)) {
                    gcDurationGroup.incrementCount();
                    break;
                }
            }
        }
        
        // Drop the groups that have no GC events
        for (Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator(); iterator.hasNext();) {
            GCDurationGroup group = iterator.next();
            
            if (group.getCount() == 0) {
                iterator.remove();
            }
        }
        
        return gcDurationGroups;
    }

    /**
     * Adds groups of the given width from 0 until one ends above the maximum, so the maximum is
     * always covered. A width of 1 with a maximum of 2.5 gives 0 to 1, 1 to 2 and 2 to 3.
     */
    private static List<GCDurationGroup> buildUnlimitedGroups(float groupInterval, float maxTime) {
        List<GCDurationGroup> gcDurationGroups = new ArrayList<GCDurationGroup>();
        float startCount = 0.0f, endCount = 0.0f;
        
        while (endCount <= maxTime) {
            endCount = startCount + groupInterval;
            gcDurationGroups.add(new GCDurationGroup(startCount, endCount));
            startCount = endCount;
        }
        
        return gcDurationGroups;
    }
    
    /**
     * Always builds exactly ten consecutive groups of the given width, starting at 0. If the tenth
     * group would end below the maximum rounded to the nearest integer, its end is stretched to
     * that rounded value.
     */
    private static List<GCDurationGroup> buildLimitedGroups(float groupInterval, float maxTime) {
        List<GCDurationGroup> gcDurationGroups = new ArrayList<GCDurationGroup>();
        float startCount = 0.0f, endCount = 0.0f;
        int counter = 0;
        
        while (counter < MAX_GROUPS) {
            endCount = startCount + groupInterval;
            if ((counter + 1 == MAX_GROUPS) && (endCount < Math.round(maxTime))) {
                endCount = Math.round(maxTime);
            }
            gcDurationGroups.add(new GCDurationGroup(startCount, endCount));
            startCount = endCount;
            counter++;
        }
        
        return gcDurationGroups;
    }
    
    private static boolean isCorrectGroup(GCDurationGroup gcDurationGroup, float gcTime) {
        if ((gcTime >= gcDurationGroup.getStart()) && (gcTime <= gcDurationGroup.getEnd())) {
            return Boolean.TRUE;
        }
        
        return Boolean.FALSE;
    }
}
