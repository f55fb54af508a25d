/*
 * Converts hex thread ids to decimal text.
 */
package com.renvalor.util;

import java.math.BigInteger;

/**
 * Number conversions for thread dump ids.
 */
public class MathUtil {

	/**
	 * @return the decimal text of a hex number such as "0x7f3a" or "7f3a", or null when the text
	 *         is blank or not hex.
	 */
	public static String convertHexToDecimal(String hex) {
		if (!StringUtil.isValid(hex)) {
			return null;
		}
		String digits = hex.trim();
		if (digits.startsWith("0x") || digits.startsWith("0X")) {
			digits = digits.substring(2);
		}
		try {
			// BigInteger avoids overflow for ids past 64 bits; "0x7f3a" gives "32570", while a
			// bare "0x" leaves an empty string that fails and gives null.
			return new BigInteger(digits, 16).toString();
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
