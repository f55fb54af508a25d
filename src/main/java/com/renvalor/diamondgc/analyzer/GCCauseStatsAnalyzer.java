/*
 * Turns the log's per-cause failure counts into display rows and, when causes carry times, into
 * recommendations. doAnalyze returns null when there are no causes. If any cause has a positive
 * total time, it builds timed rows with average, maximum, total and percentage columns and derives
 * recommendations from them; otherwise it builds count-only rows, sorted and closed by a Total
 * row. setGCStats must be called before doAnalyze, because the timed path reads the cumulative GC
 * time from those statistics to size percentages.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.GCCauseHTMLBuilder;
import com.renvalor.diamondgc.solution.RecommendationBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read the gcLog and generate GCCause stats and recommendations if any.
 * 
 */
public class GCCauseStatsAnalyzer extends BaseDiamondGCAnalyzer{
    private static final Logger s_logger = LogManager.getLogger(GCCauseStatsAnalyzer.class);
    
    private GCStats gcStats;
    /**
     * Filled only by the timed path of doAnalyze; the count-only path leaves it as an earlier call
     * left it, or null.
     */
    private List<Recommendation> recommendations;
    
    public static final int GC_PERCENT_THRESHOLD = 3;
    public static final String NOT_APPLICABLE = "n/a";
    
    public List<Recommendation> getRecommendations() {
        return recommendations;
    }
    
    public void setGCStats(GCStats gcStats) {
        this.gcStats=gcStats;
    }
    
    /**
     * 
     * @return true: allFailures count is zero (or) if gcLog is null
     *         false: if there is any failures
     */
    public static boolean noFailures(GCLog gcLog) {
        return ((gcLog == null) || 
            (gcLog.getFailuresCount() == null) || 
            (gcLog.getFailuresCount().size() == 0));
    }
    
    /**
     * Returns true as soon as one cause has a total time above 0. Any exception while reading,
     * such as from a null log or a null entry, is swallowed and counts as false, which sends
     * doAnalyze down the count-only path.
     */
    public static boolean isTimePresent(GCLog gcLog) {
        try {
            String key;
            Iterator<String> iterator = gcLog.getFailuresCount().keySet().iterator();
            while(iterator.hasNext()) {
                key = iterator.next();
                if ((gcLog.getFailuresCount().get(key).getTotalTime() > 0)) {
                    return Boolean.TRUE;
                }
            }
        } catch(Exception e) {}
        
        return Boolean.FALSE;
    }

    @Override
    public List<GCCauseDisplayData> doAnalyze(GCLog gcLog, HttpServletRequest request) {
        if (noFailures(gcLog) == Boolean.TRUE) { 
            return null; 
        }
        
        if (isTimePresent(gcLog) == Boolean.TRUE) {
            List<GCCauseDisplayData> gcCauseStats = buildGCCauseDisplayData(gcLog, gcStats);
            recommendations = gcCauseRecommendations(gcCauseStats, gcLog);
            return  gcCauseStats;
        }
        
        return buildGCCauseDisplayDataNoTimes(gcLog, gcStats);
    }
    
    /**
     * Walks the rows in descending total-time order and builds one recommendation per qualifying
     * cause, looking up description and solution text by cause name. The input list is sorted in
     * place, so the caller's list order changes too. A null or empty list gives an empty result.
     */
    public static List<Recommendation> gcCauseRecommendations(List<GCCauseDisplayData> gcCauseStats, GCLog gcLog) {
        List<Recommendation> recommendations = new ArrayList<Recommendation>();
        GCCauseDisplayData gcCauseData;
        boolean isRecommend;
        
        if ((gcCauseStats == null) || (gcCauseStats.size() == 0)) {
            return recommendations;
        }
        gcCauseStats = GCCauseStatsSorter.sort(gcCauseStats);
        for (Iterator<GCCauseDisplayData> iterator = gcCauseStats.iterator(); iterator.hasNext();) {
            gcCauseData = iterator.next();
            
            try {
                // Summary rows named Others or Total stand for no single cause and are skipped.
                if ("Others".equals(gcCauseData.getGcCauseType()) ||
                    "Total".equals(gcCauseData.getGcCauseType())) {
                    continue;
                    
                }
                isRecommend = Boolean.FALSE;
                String gcCauseType = gcCauseData.getoGCCauseType();
                
                // An unrecognized cause name leaves the enum null, and the description and
                // solution fall back to empty strings.
                GCCauseType gcCauseTypeEnum = GCCauseType.lineantValueOf(gcCauseType);
                String solution = (gcCauseTypeEnum != null) ? gcCauseTypeEnum.getSolution(gcLog) : "";
                String description = (gcCauseTypeEnum != null) ? gcCauseTypeEnum.getDescription() : "";
                
                // The METADATA_GC_THRESHOLD and SYSTEM_GC causes are always recommended. Any other
                // cause qualifies when its solution is non-null, and that includes the empty
                // fallback for an unrecognized name. A null cause name throws here and lands in
                // the catch, which skips that row.
                if (gcCauseType.equals(GCCauseType.METADATA_GC_THRESHOLD.name()) || 
                    gcCauseType.equals(GCCauseType.SYSTEM_GC.name())){
                    isRecommend = Boolean.TRUE;
                } 
                else if (gcCauseType != null && solution != null) {
                    isRecommend = Boolean.TRUE;
                }
                
                if (isRecommend) {
                    Recommendation recommendation = RecommendationBuilder.buildGCCauseRecommendation(gcCauseData, description, solution);
                    recommendations.add(recommendation);
                }
            } catch (Exception e) {
                // A failure drops only this row's recommendation; the remaining rows are still
                // processed.
                s_logger.error("Failed to build the recommendation: " + gcCauseData);
            }
        }
        
        return recommendations;
    }
    
    /**
     * A formatted time of exactly "0" is shown as "n/a"; any other text passes through unchanged.
     */
    public static String readableTime(String actual) {
        if ("0".equals(actual)) {
            return NOT_APPLICABLE;
        }
        
        return actual;
    }
    
    /**
     * Builds one timed row per cause in two passes. The first pass sums every cause's total time,
     * and the second computes each row's percentage against a denominator fixed by that sum. Rows
     * come back in the map's iteration order, unsorted and without a Total row. The first pass and
     * the gcStats read sit outside any try block, so a null map or null gcStats throws to the
     * caller.
     */
    public static List<GCCauseDisplayData> buildGCCauseDisplayData(GCLog gcLog, GCStats gcStats) {
        String key;
        Iterator<String> iterator = gcLog.getFailuresCount().keySet().iterator();

        long totalCountGCCauseData = 0;
        long grandTotal = 0;
        float totalTotalTimeInGCCauseParsing = 0;
        float totalTotalTime = 0;
        float totalAvgTime = 0;
        float maxMaxTime = 0;
        float totalPercentage = 0;
        
        GCCauseData gcCauseData;
        while(iterator.hasNext()) {
            key = iterator.next();
            gcCauseData = gcLog.getFailuresCount().get(key);
            totalTotalTimeInGCCauseParsing += gcCauseData.getTotalTime();
        }
        
        float totalTimeInRegularParsing = 0;
        // The cumulative time is used only when at least one GC was counted.
        if (gcStats.getGcCount() > 0) {
            totalTimeInRegularParsing = gcStats.getGcCumulativeTime();
        } 
        // The denominator is the larger of the summed cause times and the cumulative GC time, so
        // the percentages add up to at most about 100 even when causes cover only part of the
        // collection time. Cause times of 2 and 3 with a cumulative time of 10 give 20 and 30
        // percent. With a cumulative time of 4, the sum of 5 is used instead, giving 40 and 60.
        totalTotalTime = Math.max(totalTotalTimeInGCCauseParsing, totalTimeInRegularParsing);
        
        //build the GCCauseDisplayData
        List<GCCauseDisplayData> displayDatas = new ArrayList<GCCauseDisplayData>();
        
        // Iterate again to compute the percentages
        String displayText, description;
        iterator = gcLog.getFailuresCount().keySet().iterator();
        while(iterator.hasNext()) {
            // A cause that throws while its row is built is silently left out of the result.
            try {
                key = iterator.next();
                gcCauseData = gcLog.getFailuresCount().get(key);
                float avgTime = gcCauseData.computeAvgTime();
                
                totalCountGCCauseData = totalCountGCCauseData + gcCauseData.getCount();
                totalAvgTime = totalAvgTime + avgTime;
                
                if (maxMaxTime < gcCauseData.getMaxTime()) {
                    maxMaxTime = gcCauseData.getMaxTime();
                }
                
                // The share is rounded by DataFormatter before it is stored and summed.
                float percentage = DataFormatter.decimalFormat(gcCauseData.getTotalTime() * 100 / totalTotalTime);
                totalPercentage = totalPercentage + percentage;
                
                GCCauseType gcCauseType = GCCauseType.lineantValueOf(key);
                displayText = (gcCauseType != null) ? gcCauseType.getDisplayText() : key;
                description = (gcCauseType != null) ? gcCauseType.getDescription() : key;
                
                // Average, maximum and total times are scaled by 1000 before formatting, and a
                // formatted zero becomes n/a. The unformatted total time goes last so the sorter
                // can compare it.
                GCCauseDisplayData aDisplayData = new GCCauseDisplayData(key, displayText, description,
                        gcCauseData.getCount(), 
                        readableTime(DataFormatter.prettyTime(avgTime * 1000)),
                        readableTime(DataFormatter.prettyTime(gcCauseData.getMaxTime() * 1000)),
                        readableTime(DataFormatter.prettyTime(gcCauseData.getTotalTime() * 1000)),
                        percentage,
                        gcCauseData.getTotalTime());
                displayDatas.add(aDisplayData);
            } catch (Exception e) { 
            }
        }
        
        return displayDatas;
    }
    
    /**
     * When there is no time in gc cause, build the data without total, avg, percent time.
     */
    public static List<GCCauseDisplayData> buildGCCauseDisplayDataNoTimes(GCLog gcLog, GCStats gcStats) {
        String key;
        Iterator<String> iterator = gcLog.getFailuresCount().keySet().iterator();

        long totalCountGCCauseData = 0;
        
        GCCauseData gcCauseData;
        List<GCCauseDisplayData> displayDatas = new ArrayList<GCCauseDisplayData>();
        String displayText, description;
        iterator = gcLog.getFailuresCount().keySet().iterator();
        while(iterator.hasNext()) {
            try {
                key = iterator.next();
                gcCauseData = gcLog.getFailuresCount().get(key);
                gcCauseData.computeAvgTime();
                
                totalCountGCCauseData = totalCountGCCauseData + gcCauseData.getCount();
                
                GCCauseType gcCauseType = GCCauseType.lineantValueOf(key);
                displayText = (gcCauseType != null) ? gcCauseType.getDisplayText() : key;
                description = (gcCauseType != null) ? gcCauseType.getDescription() : key;
                
                GCCauseDisplayData aDisplayData = new GCCauseDisplayData(
                        key, displayText, description,
                        gcCauseData.getCount());
                displayDatas.add(aDisplayData);
            } catch (Exception e) { 
            }
        }
        
        try {
            displayDatas = GCCauseHTMLBuilder.sortNoTime(displayDatas);
            // The Total row has no key and no description, and its count is the sum of the counts
            // read in the loop above.
            GCCauseDisplayData totalDisplayData = new GCCauseDisplayData(null, "Total", null, totalCountGCCauseData);
            displayDatas.add(totalDisplayData);
        } catch (Exception e) { 
            return null;
        }
        return displayDatas;
    }
}
