/*
 * Runs FastThread.main on a bundled HotSpot dump with System.out captured. The test checks that
 * the printed HTML report is titled with the file name and names the deadlock with its thread.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FastThreadTest {

	@Test
	void mainPrintsTheReportOfTheDump() throws Exception {
		// System.out is saved so that the finally block can restore it even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			FastThread.main(new String[] { "src/test/resources/fastthread/hotspot-jstack.txt" });
		} finally {
			System.setOut(out);
		}

		String report = printed.toString(StandardCharsets.UTF_8);
		assertTrue(report.startsWith("<html><head><title>hotspot-jstack.txt</title>"), report);
		assertTrue(report.contains("<h2>DEADLOCK</h2>") && report.contains("worker-A"), report);
	}
}
