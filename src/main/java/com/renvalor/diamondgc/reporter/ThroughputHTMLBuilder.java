/*
 * Measures what share of a JVM run went to garbage collection and, when that share reaches the
 * limit derived from the app's configured throughput threshold, switches the builder to danger
 * with an HTML warning paragraph. process must run before the getters are read. Unless the limit
 * is reached, the getters keep giving an empty icon, a null severity and the text "None.". Each
 * instance holds the state for one analysis result, so a builder should serve only one result.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.util.YCUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThroughputHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(ThroughputHTMLBuilder.class);

    private String fireDrillIcon = "";
    private Severity severity;
    private String toThroughputContent = "None.";
    private float gcTimePercentage;

    // 5 minutes
    public static int MEASUREMENT_DURATION_THRESHOLD_MS = 300000;

    public static final String THROUGHPUT_TEXT_PREFIX = "Our analysis tells that your application is spending too much time on GC. <b>";
    public static final String THROUGHPUT_TEXT_SUFFIX = "% </b> of time is spent on GC. Too much GC activity degrades response time + consumes CPU. It's ideal to keep GC time under <b>";
    public static final String DUMMY = "______________" + HTMLGCReporter.newLine();

    public void process(GCAnalysisResult gcResult, HttpServletRequest request) {
        try {
            // A zero duration leaves nothing to divide by, so the percentage stays 0 and no
            // warning is built.
            long rawJVMDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());
            if (rawJVMDuration == 0L) {
                return;
            }
            if (gcResult.getJVMHeapStats() == null || gcResult.getJVMHeapStats().getGCStats() == null) {
                return;
            }

            // GC time comes from the first usable source: jstat's total when positive, else the
            // summed pause times when any pause was counted, else the cumulative GC time. Each is
            // multiplied by 1000 to match the millisecond run duration.
            double gcTime = 0.0D;
            GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();

            JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();
            if (jstatMetrics != null && jstatMetrics.computeTotalGCTime() > 0) {
                gcTime = jstatMetrics.computeTotalGCTime() * 1000.0F;
            } else if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
                gcTime = gcStats.getPauseGCTimeStats().getTotalTime() * 1000.0F;
            } else {
                gcTime = gcStats.getGcCumulativeTime() * 1000.0F;
            }

            // Example: 30,000 ms of GC over a 600,000 ms run gives 100 * 30000 / 600000 = 5%.
            gcTimePercentage = 100.0F * ((float) gcTime / rawJVMDuration);

            // The percentage is stored before this check, so a run under five minutes still
            // reports it through getGCTimePercentage but never raises a warning.
            if (rawJVMDuration < MEASUREMENT_DURATION_THRESHOLD_MS) {
                // Does not meet minimum analysis duration
                return;
            }

            // The configured value is a throughput percentage, so the allowed GC share is its
            // complement. A setting of 98 allows 2%, and the 5% from the example above would be
            // flagged.
            float thresholdGCThroughput = (100 - Threshold.GC_THROUGHPUT_PERCENTAGE.value(YCUtil.appName(request), request));

            if (gcTimePercentage < thresholdGCThroughput) {
                // Looks good. Nothing to see here
                return;
            }

            if (gcTimePercentage >= thresholdGCThroughput) {
                fireDrillIcon = HTMLGCReporter.danger();
                severity = Severity.DANGER;
            }

            // The warning quotes the measured percentage and the allowed limit, then appends the
            // business-opportunity widget for this request.
            toThroughputContent = new StringBuilder(THROUGHPUT_TEXT_PREFIX)
                    .append(DataFormatter.decimalFormat(gcTimePercentage))
                    .append(THROUGHPUT_TEXT_SUFFIX).append(thresholdGCThroughput).append("%</b>.")
                    .append(HTMLGCReporter.newLine()).append(BusinessOppurtunity.POOR_THROUGHPUT.widget(request))
                    .toString();

            s_logger.error(BusinessOppurtunity.POOR_THROUGHPUT.logMessage());

        } catch (Exception e) {
            // Failures are only logged, and fields keep whatever was set before the exception. So
            // gcTimePercentage may already be updated while severity and content are not.
            s_logger.error("Failed to compute throughput: " + ExceptionUtil.getDetails(e));
        }

    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toThroughputContent() {
        return toThroughputContent;
    }

    public float getGCTimePercentage() {
        return gcTimePercentage;
    }

    /**
     * Overwrites the value that process computed for this instance.
     */
    public void setGcTimePercentage(float gcTimePercentage) {
        this.gcTimePercentage = gcTimePercentage;
    }

    public Severity getSeverity() {
        return severity;
    }

    protected void setSeverity(Severity severity) {
        this.severity = severity;
    }

}
