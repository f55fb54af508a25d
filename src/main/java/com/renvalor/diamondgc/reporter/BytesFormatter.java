/*
 * Converts sizes between byte-based units that step by 1024, reads sizes written with a unit
 * suffix, and renders sizes in the largest unit that keeps the number at least 1. Parsing runs
 * from extractValueBytes into Format.fromString, and every conversion goes through Format.bytes.
 * Rendering picks a unit with preferedFormatInputInBytes, divides by it and rounds half-up to two
 * decimals.
 */
package com.renvalor.diamondgc.reporter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts sizes between units (1 kb = 1024 b) and renders them. GC event sizes are held in KB.
 */
public class BytesFormatter {

	/**
	 * Units from bytes to terabytes; the name is how a size is written after its number.
	 */
	public enum Format {
		/**
		 * Declaration order matters: bytes() takes 1024 to the ordinal, so b is 1, kb 1024 and mb
		 * 1048576. Reordering or inserting a constant changes every factor.
		 */
		b, kb, mb, gb, tb;

		/**
		 * Reads a unit as logs write it: "K", "KB", "k", "KiB", "M", "MB", "G", "B", ... Anything
		 * else throws IllegalArgumentException.
		 */
		public static Format fromString(String unit) {
			// Null becomes an empty string, which matches no case and so throws like any other
			// unknown unit.
			String u = (unit == null) ? "" : unit.trim().toLowerCase();
			// Binary suffixes fold onto the short form by keeping the first letter, so "kib"
			// becomes "kb" and "gib" becomes "gb".
			if (u.endsWith("ib")) {
				u = u.charAt(0) + "b";
			}
			switch (u) {
				case "b": case "byte": case "bytes": return b;
				case "k": case "kb": return kb;
				case "m": case "mb": return mb;
				case "g": case "gb": return gb;
				case "t": case "tb": return tb;
				default: throw new IllegalArgumentException("Unknown size unit: " + unit);
			}
		}

		double bytes() {
			return Math.pow(1024, ordinal());
		}
	}

	/**
	 * Splits "431KB", "1.08MB", "0.0B", "5.6M" or "12 K" into number and unit.
	 */
	public static ValueBytes extractValueBytes(String text) {
		String t = text.trim();
		int i = 0;
		// The number ends at the first character that is not a digit, dot or minus. The rest,
		// spaces included, is the unit, which fromString trims, so "12 K" gives 12 and kb. Text
		// with no leading digit leaves an empty number, which Float.parseFloat rejects.
		while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.' || t.charAt(i) == '-')) {
			i++;
		}
		return new ValueBytes(Float.parseFloat(t.substring(0, i)), Format.fromString(t.substring(i)));
	}

	public static float convertTo(float value, Format from, Format to) {
		// Goes through bytes: 2048 kb to mb is 2048 * 1024 / 1048576 = 2.
		return (float) (value * from.bytes() / to.bytes());
	}

	/**
	 * Converts a size in KB (as GC events hold them) to the given unit.
	 */
	public static float convertTo(long kbValue, Format to) {
		return convertTo((float) kbValue, Format.kb, to);
	}

	public static float convertToKB(float value, Format from) {
		return convertTo(value, from, Format.kb);
	}

	/**
	 * Converts a number written as text, in the given unit, to KB.
	 */
	public static float convertToKB(String value, Format from) {
		return convertToKB(Float.parseFloat(value.trim()), from);
	}

	public static double convertToBytes(float value, Format from) {
		return value * from.bytes();
	}

	/**
	 * Reads a size such as "1.5g", "512m", "2185696K" or "16333764" (a bare number being KB, as top
	 * prints it) into bytes.
	 */
	public static double convertToBytes(String text) {
		String t = text.trim();
		char last = t.charAt(t.length() - 1);
		// A trailing digit means no unit, so the number is taken as KB: "16333764" gives 16333764
		// * 1024 bytes.
		if (Character.isDigit(last)) {
			return convertToBytes(Float.parseFloat(t), Format.kb);
		}
		ValueBytes vb = extractValueBytes(t);
		return convertToBytes(vb.getValue(), vb.getFormat());
	}

	/**
	 * Converts and rounds to two decimals.
	 */
	public static double convertToFormatted(long value, Format from, Format to) {
		return round(value * from.bytes() / to.bytes());
	}

	/**
	 * The largest unit in which a size given in KB is still at least 1.
	 */
	public static Format preferedFormat(float kbValue) {
		return preferedFormatInputInBytes((float) (kbValue * Format.kb.bytes()));
	}

	/**
	 * The largest unit in which a size given in bytes is still at least 1.
	 */
	public static Format preferedFormatInputInBytes(float bytes) {
		Format result = Format.b;
		// values() runs from b upward, so the last unit whose factor still fits is kept. A size of
		// 0 keeps b, and a negative size is judged by its magnitude.
		for (Format format : Format.values()) {
			if (Math.abs(bytes) >= format.bytes()) {
				result = format;
			}
		}
		return result;
	}

	/**
	 * Renders a size given in KB in its preferred unit, e.g. 1536 gives "1.5 mb".
	 */
	public static String toString(long kbValue) {
		return toStringInputInBytes((long) (kbValue * Format.kb.bytes()));
	}

	/**
	 * Renders a size given in bytes in its preferred unit, e.g. 2048 gives "2 kb".
	 */
	public static String toStringInputInBytes(long bytes) {
		Format format = preferedFormatInputInBytes(bytes);
		// Example: 3_000_000 bytes picks mb, and 3000000 / 1048576 = 2.861... rounds to 2.86,
		// giving "2.86 mb". A whole result such as 2.0 loses its trailing zeros and prints as "2".
		return BigDecimal.valueOf(round(bytes / format.bytes())).stripTrailingZeros().toPlainString() + " " + format;
	}

	private static double round(double value) {
		// BigDecimal.valueOf works from the double's decimal string, so half-up rounding acts on
		// the digits as printed: 2.345 becomes 2.35.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
