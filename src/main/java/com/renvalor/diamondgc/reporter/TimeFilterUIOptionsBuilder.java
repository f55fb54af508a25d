/*
 * Builds the report's time-filter choices from a parsed GC log: three "last N units" options
 * spaced by a rounded quarter of the run, plus one option spanning the log's first and last
 * timestamps. build returns null for a missing log, a jstat-parsed log or a run of 30 minutes or
 * less. Otherwise it fills a new options object, the "last" options first and then the start/end
 * option. buildTimeFilterDropdown calls build and renders only the "last" options as clickable
 * HTML list items.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeFilterUIOptions;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.entity.Pair;
import com.renvalor.util.ExceptionUtil;

import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeFilterUIOptionsBuilder {

    /**
     * Number of "last" options produced for each log.
     */
    public static final int TOTAL_OPTIONS = 3;

    private static final Logger s_logger = LogManager.getLogger(TimeFilterUIOptionsBuilder.class);

    private TimeFilterUIOptions timeFilterUIOptions = null;

    public TimeFilterUIOptions build(GCAnalysisResult result) {
        if (result == null || result.getGcLog() == null) {
            return null;
        }
        GCLog gcLog = result.getGcLog();
        // Raw JVM duration in milliseconds; the 1800000 limit below is 30 minutes.
        long floatms = gcLog.getRawJVMDuration();

        if (gcLog.getParserType() == GCParserType.JStatParser) {
            return null;
        }

        // Only offered for logs longer than 30 minutes
        if (floatms <= 1800000L) {
            return null;
        }

        TimeFilterUIOptions timeFilterUIOptions = new TimeFilterUIOptions();

        buildBeforeEndTimeOptions(floatms, timeFilterUIOptions);
        buildStartEndTimeOption(gcLog, timeFilterUIOptions);

        return timeFilterUIOptions;
    }

    /**
     * Returns null when build offers no options. If rendering throws, the error is logged and any
     * list items appended so far are still returned.
     */
    public String buildTimeFilterDropdown(GCAnalysisResult result) {

        StringBuilder builder = new StringBuilder();
        try {
            TimeFilterUIOptions timeFilterUIOptions = build(result);

            if (timeFilterUIOptions == null) {
                return null;
            }

            List<TimeFilterInput> beforeEndTimeOption = timeFilterUIOptions.getBeforeEndTimeOptions();

            for (TimeFilterInput t1 : beforeEndTimeOption) {
                // The same text is passed to the page's apply() handler and shown after "Last".
                String timeFormat = t1.getTimePeriod() + " " + t1.getTimeUnit().toString();
                builder.append(
                        "<li><a id=\"lastTime\" class=\"selectedTime\" href=\"#\" onclick=\"apply('" + timeFormat + "');\">Last "
                                + timeFormat + "</a></li>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildTimeFilterDropdown: " + ExceptionUtil.getDetails(e));
        }

        return builder.toString();
    }

    // Example. If floatms is 4 hours. Pair (1 hour, 'HOURS')
    protected static void buildBeforeEndTimeOptions(long floatms, TimeFilterUIOptions uiOptions) {
        try {
            // A quarter of the run is rounded to a value and a unit, and the options are one, two
            // and three times that value. So a (1, HOURS) pair gives 1, 2 and 3 hours, all in the
            // same unit.
            Pair<Integer, TimeUnitType> pair = DataFormatter.roundTo(floatms / 4);
            Integer interval = pair.el0;
            Integer dataPoint = 0;
            for (int counter = 0; counter < TOTAL_OPTIONS; counter++) {
                if (counter == 0) {
                    dataPoint = pair.el0;
                } else {
                    dataPoint += interval;
                }
                uiOptions.addBeforeEndTimeOption(new TimeFilterInput(dataPoint, pair.el1));
            }
        } catch (Exception e) {
            // On failure, options already added stay in place, so fewer than three may be offered.
            s_logger.error("Failed to buildBeforeEndTimeOptions: " + ExceptionUtil.getDetails(e));
        }
    }

    protected static void buildStartEndTimeOption(GCLog gcLog, TimeFilterUIOptions uiOptions) {
        try {
            // A log without a start or end timestamp makes these calls throw. The error is logged
            // and the start/end option is left unset while the "last" options remain.
            Calendar startTime = gcLog.getStartTimeStamp().getWhen();
            Calendar endTime = gcLog.getEndTimeStamp().getWhen();
            TimeFilterInput startEndTimeOption = new TimeFilterInput(startTime, endTime);
            uiOptions.setStartEndTimeOption(startEndTimeOption);
        } catch (Exception e) {
            s_logger.error("Failed to buildStartEndTime: " + ExceptionUtil.getDetails(e));
        }
    }
}
