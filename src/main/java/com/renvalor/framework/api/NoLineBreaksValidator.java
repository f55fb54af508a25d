/*
 * Counts the non-blank lines of a payload and stops at the second, so a long log costs only a
 * short scan.
 */
package com.renvalor.framework.api;

import com.renvalor.util.StringUtil;

import java.util.List;

/**
 * Tells a payload whose line breaks were stripped on the way, as curl's '--data' does, from a
 * real log: such a payload arrives as one single line.
 */
public class NoLineBreaksValidator {

	/**
	 * @return true when the lines hold exactly one non-blank line; false for null, empty or
	 *         multi-line content.
	 */
	public static boolean isNoLineBreaks(List<String> lines) {
		if (lines == null) {
			return false;
		}
		int nonBlankLines = 0;
		for (String line : lines) {
			// E.g. ["", "a b c", ""] counts 1 and gives true; ["a", "b"] returns false as soon as
			// "b" is seen.
			if (StringUtil.isValid(line) && ++nonBlankLines > 1) {
				return false;
			}
		}
		return nonBlankLines == 1;
	}
}
