/*
 * Reads the optional time filter from a report request's parameters, and echoes those parameters
 * back for report links. lastTime takes precedence: when it is present, the window parameters are
 * not read at all. Window ends are parsed by InitialTimeStampInputParser. Malformed input fails
 * with an IllegalArgumentException whose message explains the expected form.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the time filter of a report request: either "lastTime" = "&lt;period&gt; &lt;unit&gt;"
 * (e.g. "2 hr", units us, ms, sec, min, hr, day) for the end of the log, or "startTime" and
 * "endTime" in the initialTimestamp format (2017-12-25T10:00:00.000-0700) for a window.
 */
public class TimeFilterInputParser {
	private final static Logger s_logger = LogManager.getLogger(TimeFilterInputParser.class);

	public static final String LAST_TIME = "lastTime";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";

	/**
	 * @return the filter, or null when the request names none.
	 * @throws IllegalArgumentException when a filter parameter is malformed or only one end of the
	 *         window is given.
	 */
	public static TimeFilterInput parse(HttpServletRequest request) {
		String lastTime = request.getParameter(LAST_TIME);
		if (StringUtil.isValid(lastTime)) {
			// Splits on runs of whitespace, so "2   hr" works; exactly two parts are required. "2
			// hr" gives period 2 and the hr unit, while "2hr" or "2 hr ago" leaves the unit null
			// and fails below.
			String[] parts = lastTime.trim().split("\\s+");
			TimeUnitType unit = parts.length == 2 ? TimeUnitType.parse(parts[1]) : null;
			Integer period = null;
			// A non-numeric period such as "two hr" leaves period null, so one message covers
			// every malformed case, including 0 and negative periods.
			try {
				period = Integer.valueOf(parts[0]);
			} catch (NumberFormatException e) {
				// reported below
			}
			if (unit == null || period == null || period <= 0) {
				throw new IllegalArgumentException(LAST_TIME + " is not in correct format: " + lastTime
						+ ". It should be a positive number and one of the units " + TimeUnitType.textValues() + ", e.g. 2 hr");
			}
			return new TimeFilterInput(period, unit);
		}
		String startTime = request.getParameter(START_TIME);
		String endTime = request.getParameter(END_TIME);
		// Neither window end given means no filter; exactly one end given is an error.
		if (!StringUtil.isValid(startTime) && !StringUtil.isValid(endTime)) {
			return null;
		}
		if (!StringUtil.isValid(startTime) || !StringUtil.isValid(endTime)) {
			throw new IllegalArgumentException("Both " + START_TIME + " and " + END_TIME + " are needed");
		}
		Calendar start = InitialTimeStampInputParser.createCalendar(startTime.trim()).getWhen();
		Calendar end = InitialTimeStampInputParser.createCalendar(endTime.trim()).getWhen();
		// Equal start and end pass; only an end strictly before the start is refused.
		if (end.before(start)) {
			throw new IllegalArgumentException(END_TIME + " " + endTime + " is before " + START_TIME + " " + startTime);
		}
		return new TimeFilterInput(start, end);
	}

	/**
	 * The filter parameters of the request, URL-encoded and joined by '&amp;', to carry the filter
	 * into a report link. "" for a null request or when none is given.
	 */
	public static String buildURLSuffix(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		StringBuilder suffix = new StringBuilder();
		try {
			// Names are visited in a fixed order, and unlike parse, all three are copied even when
			// lastTime is set. URL encoding turns "2 hr" into "lastTime=2+hr".
			for (String name : new String[] { LAST_TIME, START_TIME, END_TIME }) {
				String value = request.getParameter(name);
				if (StringUtil.isValid(value)) {
					if (suffix.length() > 0) {
						suffix.append("&");
					}
					suffix.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
				}
			}
		} catch (Exception e) {
			// Any failure drops the whole suffix rather than returning part of it.
			s_logger.error("Failed to buildURLSuffix: " + ExceptionUtil.getDetails(e));
			return "";
		}
		return suffix.toString();
	}
}
