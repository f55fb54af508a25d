/*
 * Turns numbers and durations into display values and reads durations out of log text. All
 * rounding passes through the boxed decimalFormat overload, which the float, double and percentage
 * helpers call with two fraction digits, or four below 1. prettyTime renders milliseconds in at
 * most two units, while parseTime and parseTimeWithPlusSign scan text with one regex and return
 * seconds. roundTo gives a coarse count and unit, and prettyDateTimeZone gives a zoned timestamp
 * string.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rounding, time parsing and human-readable rendering of numbers and durations.
 */
public class DataFormatter {

	/**
	 * A number directly followed (or after one space) by a time unit, not inside a "[...]"
	 * decoration such as "[0.123s]".
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("(?<![\\w.\\[\\-])(\\d+(?:\\.\\d+)?)\\s?(ms|secs|sec|s|us|µs|ns)(?![\\w/])");

	/**
	 * Two fraction digits, or four below 1 so that GC times in seconds keep their milliseconds.
	 */
	public static float decimalFormat(float value) {
		// Example: 0.123456 keeps four digits and becomes 0.1235, while 12.3456 keeps two and
		// becomes 12.35.
		return decimalFormat(value, Math.abs(value) < 1 ? 4 : 2);
	}

	/**
	 * Rounds half-up to the given number of fraction digits; NaN and infinities are returned as is.
	 */
	public static float decimalFormat(float value, int digits) {
		return (float) decimalFormat((double) value, digits);
	}

	/**
	 * Two fraction digits, or four below 1.
	 */
	public static double decimalFormat(double value) {
		return decimalFormat(value, Math.abs(value) < 1 ? 4 : 2);
	}

	/**
	 * Rounds half-up to the given number of fraction digits. Returns a primitive so that results
	 * can be compared with ==.
	 */
	public static double decimalFormat(Double value, int digits) {
		// BigDecimal.valueOf throws on NaN and infinities, so they are handed back untouched.
		if (value.isNaN() || value.isInfinite()) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Renders milliseconds: "0" for zero, "350 ms", "1 sec 200 ms", "2 min 5 sec", "3 hrs 10 min",
	 * "2 days 4 hrs". Below one second the fraction of a millisecond is kept, e.g. "2.57 ms".
	 */
	public static String prettyTime(float ms) {
		return prettyTime((double) ms, false);
	}

	/**
	 * With normalizedUnits the value is always given in ms, as API clients want a fixed unit.
	 */
	public static String prettyTime(double ms, boolean normalizedUnits) {
		if (normalizedUnits) {
			return decimalFormat(ms) + " ms";
		}
		if (ms == 0) {
			return "0";
		}
		if (Math.abs(ms) < 1000) {
			// Below one second the fraction is kept: 2.567 rounds to 2.57, 0.5 keeps up to four
			// digits, and stripTrailingZeros turns 350.0 into "350".
			return BigDecimal.valueOf(decimalFormat(ms)).stripTrailingZeros().toPlainString() + " ms";
		}
		// From one second on, the value is rounded to whole milliseconds and split into units.
		// Only the largest non-zero unit is shown, plus the next one if it is non-zero, so 90_500
		// gives "1 min 30 sec" and its 500 ms are dropped.
		long total = Math.round(ms);
		long days = total / 86_400_000L;
		long hrs = (total / 3_600_000L) % 24;
		long min = (total / 60_000L) % 60;
		long sec = (total / 1000L) % 60;
		long millis = total % 1000;
		if (days > 0) {
			return days + " day" + (days > 1 ? "s" : "") + (hrs > 0 ? " " + hrs + " hrs" : "");
		}
		if (hrs > 0) {
			return hrs + " hrs" + (min > 0 ? " " + min + " min" : "");
		}
		if (min > 0) {
			return min + " min" + (sec > 0 ? " " + sec + " sec" : "");
		}
		return sec + " sec" + (millis > 0 ? " " + millis + " ms" : "");
	}

	public static String prettyTime(long ms, boolean normalizedUnits) {
		return prettyTime((double) ms, normalizedUnits);
	}

	/**
	 * Finds the last duration written in the text ("3.634ms", "0.05 secs", "12.3s", "45us") and
	 * returns it in seconds, or null when there is none.
	 */
	public static Float parseTime(String text) {
		if (text == null) {
			return null;
		}
		// The regex lookbehind rejects a number preceded by a word character, dot, bracket or
		// minus, so no match starts inside "0.123" or "[0.123s]". The lookahead rejects a unit
		// followed by a word character or slash, so "5 seconds" yields nothing.
		Matcher m = TIME_PATTERN.matcher(text);
		Float result = null;
		while (m.find()) {
			// Each match overwrites the previous one, which is how the last duration wins:
			// "user=0.01s real=0.02s" gives 0.02.
			result = toSeconds(Double.parseDouble(m.group(1)), m.group(2));
		}
		return result;
	}

	/**
	 * Sums durations joined by "+", such as "1.2ms+3.4ms", in seconds; null when none parses.
	 */
	public static Float parseTimeWithPlusSign(String text) {
		if (text == null) {
			return null;
		}
		Float total = null;
		// Each part is scanned on its own and parts without a duration are skipped: "1.2ms+3.4ms"
		// sums 0.0012 and 0.0034 to 0.0046 seconds.
		for (String part : text.split("\\+")) {
			Float time = parseTime(part);
			if (time != null) {
				total = (total == null) ? time : total + time;
			}
		}
		return total;
	}

	private static float toSeconds(double value, String unit) {
		switch (unit) {
			case "ms": return (float) (value / 1000);
			case "us": case "µs": return (float) (value / 1_000_000);
			case "ns": return (float) (value / 1_000_000_000);
			// The default covers "s", "sec" and "secs", which are already seconds.
			default: return (float) value;
		}
	}

	/**
	 * part as a percentage of whole, 0 when whole is null or 0.
	 */
	public static float percentage(long part, Long whole) {
		if (whole == null || whole == 0) {
			return 0f;
		}
		// Example: 25 of 200 gives 12.5. The float quotient then goes through the
		// two-or-four-digit rounding.
		return decimalFormat(part * 100f / whole);
	}

	/**
	 * Expresses milliseconds as a whole number of the largest unit that fits, e.g. 7_200_000 gives
	 * (2, HOUR) and 90_000 gives (1, MINUTE).
	 */
	public static Pair<Integer, TimeUnitType> roundTo(long ms) {
		// Each branch divides by the unit's length in milliseconds and truncates, so 5_400_000
		// gives (1, HOUR). Zero and negative values fall through to (ms, MILLISECOND).
		if (ms >= 86_400_000L) {
			return new Pair<>((int) (ms / 86_400_000L), TimeUnitType.DAY);
		}
		if (ms >= 3_600_000L) {
			return new Pair<>((int) (ms / 3_600_000L), TimeUnitType.HOUR);
		}
		if (ms >= 60_000L) {
			return new Pair<>((int) (ms / 60_000L), TimeUnitType.MINUTE);
		}
		if (ms >= 1000L) {
			return new Pair<>((int) (ms / 1000L), TimeUnitType.SECOND);
		}
		return new Pair<>((int) ms, TimeUnitType.MILLISECOND);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss z" in the calendar's own zone; "null" for null.
	 */
	public static String prettyDateTimeZone(Calendar calendar) {
		if (calendar == null) {
			return "null";
		}
		// A new formatter per call, set to the calendar's zone, so the wall time and zone name
		// printed are the calendar's and not the JVM default's.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}
}
