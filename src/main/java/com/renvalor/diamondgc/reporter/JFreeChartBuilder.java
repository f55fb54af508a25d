/*
 * Builds JFreeChart line plots of per-event GC values against event time. Each public method gives
 * buildPlot a series name, an axis label and a function that takes one number from a GCEvent, or
 * returns null to skip it. buildPlot collects the points, sets up a time axis in the log's zone
 * and colours the single series. The heap plots ask HTMLGCReporter.toHeapSizeYAxisScale for the
 * unit, so their values and axis label agree.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.Function;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The GC graphs as JFreeChart plots: one point per GC event over the event's time.
 */
public class JFreeChartBuilder {

	/**
	 * Heap size after each GC, in the heap's display unit (HTMLGCReporter.toHeapSizeYAxisScale).
	 */
	public static XYPlot toHeapUsageAfterGCXYPlot(GCAnalysisResult result, String dateFormat, String tzOffset, Color color) {
		GCLog gcLog = result.getGcLog();
		// The unit comes from the largest start, end or allocated size in the whole log, so the
		// after-GC and before-GC plots share one scale. Sizes held in KB are converted into it:
		// 524_288 KB in gb is 0.5.
		BytesFormatter.Format format = new HTMLGCReporter().toHeapSizeYAxisScale(gcLog);
		return buildPlot(gcLog, "Heap after GC", "Heap (" + format + ")", dateFormat, tzOffset, color,
				e -> e.getOverallSize() == null || e.getOverallSize().getEndHeapSize() == null ? null
						: (double) BytesFormatter.convertTo(e.getOverallSize().getEndHeapSize(), format));
	}

	/**
	 * Heap size before each GC, in the heap's display unit.
	 */
	public static XYPlot toHeapUsageBeforeGCXYPlot(GCAnalysisResult result, String dateFormat, String tzOffset, Color color) {
		GCLog gcLog = result.getGcLog();
		BytesFormatter.Format format = new HTMLGCReporter().toHeapSizeYAxisScale(gcLog);
		return buildPlot(gcLog, "Heap before GC", "Heap (" + format + ")", dateFormat, tzOffset, color,
				e -> e.getOverallSize() == null || e.getOverallSize().getStartHeapSize() == null ? null
						: (double) BytesFormatter.convertTo(e.getOverallSize().getStartHeapSize(), format));
	}

	/**
	 * Real time of each GC, in seconds.
	 */
	public static XYPlot buildGCDurationXYPlot(GCAnalysisResult result, String dateFormat, String tzOffset, Color color) {
		// Real time is plotted as stored, in seconds, with no scaling.
		return buildPlot(result.getGcLog(), "GC duration", "Duration (sec)", dateFormat, tzOffset, color,
				e -> e.getGcTime() == null ? null : (double) e.getGcTime().getRealTime());
	}

	/**
	 * Stop-the-world time of each GC that has one, in seconds.
	 */
	public static XYPlot buildGCPauseDurationXYPlot(GCAnalysisResult result, String dateFormat, String tzOffset, Color color) {
		// Events whose stop-the-world time is null are skipped, so a log without pause data gives
		// an empty series.
		return buildPlot(result.getGcLog(), "GC pause duration", "Pause (sec)", dateFormat, tzOffset, color,
				e -> e.getGcTime() == null || e.getGcTime().getSTWTime() == null ? null : (double) e.getGcTime().getSTWTime());
	}

	/**
	 * Events without a time or without a value are left out. The time axis is written with
	 * dateFormat in the zone at tzOffset (e.g. "+05:30").
	 */
	private static XYPlot buildPlot(GCLog gcLog, String seriesName, String rangeLabel, String dateFormat, String tzOffset,
			Color color, Function<GCEvent, Double> value) {
		XYSeries series = new XYSeries(seriesName);
		if (gcLog != null && gcLog.getGcEvents() != null) {
			for (GCEvent gcEvent : gcLog.getGcEvents()) {
				Double y = value.apply(gcEvent);
				if (gcEvent.getWhen() != null && y != null) {
					// x is the event time in epoch milliseconds, which DateAxis reads as a date.
					// The XYSeries(String) constructor keeps points sorted by x, so events that
					// arrive out of order still draw a left-to-right line.
					series.add(gcEvent.getWhen().getTimeInMillis(), y);
				}
			}
		}
		DateAxis timeAxis = new DateAxis("Time");
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		// tzOffset is appended to "GMT" to form a zone id such as "GMT+05:30", so the axis shows
		// the log's wall-clock time whatever the JVM's default zone. TimeZone.getTimeZone falls
		// back to GMT for an id it cannot parse.
		format.setTimeZone(TimeZone.getTimeZone("GMT" + tzOffset));
		timeAxis.setDateFormatOverride(format);
		// Both lines and point shapes are drawn. Series 0 is the only series, so it takes the
		// given colour.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setSeriesPaint(0, color);
		return new XYPlot(new XYSeriesCollection(series), timeAxis, new NumberAxis(rangeLabel), renderer);
	}
}
