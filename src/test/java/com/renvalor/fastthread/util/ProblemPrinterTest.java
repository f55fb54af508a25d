package com.renvalor.fastthread.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.framework.entity.Severity;

import org.junit.jupiter.api.Test;

/**
 * Problems are numbered as they are added and kept per severity and effect.
 */
class ProblemPrinterTest {

	@Test
	void numbersProblemsAndSortsThemBySeverity() {
		ProblemPrinter printer = new ProblemPrinter(Boolean.TRUE);
		ProblemCountDescription deadlock = printer.buildProblemCountDescription(Severity.DANGER, Pattern.DEADLOCK, "inline", "header", null, null, null);
		ProblemCountDescription disk = printer.buildProblemCountDescription(Severity.WARNING, Pattern.DISK_USAGE, "disk full", "disk", null, null, null);

		assertTrue(printer.addProblemCount(deadlock).contains("inline"));
		printer.addProblemCount(disk);

		assertEquals(1, deadlock.getCounter());
		assertEquals(2, disk.getCounter());
		assertSame(disk, printer.getProblemCountDescription(2));
		assertNull(printer.getProblemCountDescription(3));
		assertEquals(1, printer.getProblemCountMap().get(Pattern.Effect.UNRESPONSIVE).size());
		assertSame(disk, printer.getWarningCountMap().get(Pattern.Effect.UNRESPONSIVE).get(0));
		// only the device (ycrash) problem counts for the device map
		assertEquals(1, printer.getDeviceProblemCountMap().get(Pattern.Effect.UNRESPONSIVE).size());
		assertEquals("header", deadlock.getYCHeaderDescription());
	}
}
