/*
 * Checks PSParser, which turns ps -eLf output into a PSTable keyed by pid, with one entry per
 * process however many threads it has, holding the full command line and the CPU time.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.ps.PSTable;

import org.junit.jupiter.api.Test;

/**
 * ps -eLf → PSTable: the full command line and CPU time per pid.
 */
class PSParserTest {

	@Test
	void fullCommandFromItsFirstWord() {
		PSTable table = PSParser.parse(YCTestData.lines("ps.txt"));
		assertEquals(3, table.getPSDatas().size());                          // threads of 4985 share a pid
		// The command runs from its first word to the end of the line, spaces and arguments
		// included.
		assertEquals("/usr/lib/jvm/java-17/bin/javac -d /tmp/a @/tmp/a.txt", table.getCommand(4953L));
		assertEquals("00:00:09", table.getPSDatas().get(4953L).getTime());
	}
}
