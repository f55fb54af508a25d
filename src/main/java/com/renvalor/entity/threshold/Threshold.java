/*
 * Each constant pairs its name with a float default. value looks the name up through
 * ThresholdLoader.setting together with an app name. It falls back to the default when there is no
 * setting or the text is not a number.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ThresholdLoader;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits from which a metric counts as a problem. Each has a default, which a setting can
 * replace for all apps (-Dthreshold.NAME=value) or for one monitored app
 * (-Dthreshold.NAME.appName=value); the app's setting wins over the setting for all apps
 * (read by util.ThresholdLoader).
 * Percentages are 0-100; GC_MAX_PAUSE_TIME is in seconds.
 */
public enum Threshold {
	/** Host CPU use at or above which M3 captures the process. */
	CPU_PERCENTAGE(80),
	/** Host memory use at or above which M3 captures the process. */
	MEMORY_PERCENTAGE(80),
	/** Disk use of a file system at or above which it is reported. */
	DISK_PERCENTAGE(80),
	/** Least GC throughput; the GC time allowed is 100 minus this. */
	GC_THROUGHPUT_PERCENTAGE(98),
	/** GC pause from which a pause counts as long. */
	GC_MAX_PAUSE_TIME(10),
	/** CPU use of one thread above which it is reported. */
	THREAD_CONSISTENT_CPU_PERCENTAGE(50);

	private final static Logger s_logger = LogManager.getLogger(Threshold.class);

	/**
	 * Stored as a float though given as whole numbers, so a fractional limit such as 0.5 seconds
	 * can come only from a setting.
	 */
	private final float defaultValue;

	Threshold(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The limit for the monitored app appName: its own setting, else the setting for all apps,
	 * else the default. A blank appName reads the setting for all apps.
	 */
	public float value(String appName, HttpServletRequest request) {
		// name() is the constant's exact name, e.g. GC_MAX_PAUSE_TIME, so renaming a constant
		// changes the setting key.
		String text = ThresholdLoader.setting(name(), appName);
		if (text == null) {
			return defaultValue;
		}
		try {
			// Parsed on every call: "12.5" gives 12.5, while "80%" throws and falls back to the
			// default.
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			// A bad setting is logged each time it is read and is never thrown on, so callers
			// always get a number.
			s_logger.error("Ignored threshold setting " + name() + "=" + text + ": " + ExceptionUtil.getDetails(e));
			return defaultValue;
		}
	}

	/**
	 * The limit when no app is known: the setting for all apps, else the default.
	 */
	public float value(HttpServletRequest request) {
		return value(null, request);
	}
}
