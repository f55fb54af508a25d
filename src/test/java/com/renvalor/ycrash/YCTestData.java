/*
 * Loads a named resource from the ycrash folder on the test classpath as UTF-8 lines, for the
 * analyzer and servlet tests that follow.
 */
package com.renvalor.ycrash;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads the artefacts under src/test/resources/ycrash: real output of top, vmstat, netstat, ps and
 * df made on Linux, and output of the other formats written by hand.
 */
public class YCTestData {

	public static List<String> lines(String name) {
		try {
			return Files.readAllLines(Paths.get(YCTestData.class.getResource("/ycrash/" + name).toURI()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the resource name, so callers need no throws
			// clause; this includes a missing name, where getResource gives null.
			throw new IllegalStateException("test data " + name, e);
		}
	}
}
