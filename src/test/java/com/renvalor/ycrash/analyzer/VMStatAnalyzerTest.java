/*
 * Parses vmstat output, header lines and then one row per sample. Checks that VMStatAnalyzer turns
 * each column into a series of integers, with CPU as the sum of the busy columns.
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.VMStatParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * vmstat output → VMStatParser → VMStatAnalyzer.
 */
class VMStatAnalyzerTest {

	/** Real `vmstat 1 3` of this machine. */
	@Test
	void seriesOfEachColumn() {
		VMStatData data = VMStatParser.parse(YCTestData.lines("vmstat.txt"));
		assertEquals(17, data.headerElementsSize());
		// The header has 17 columns, including st; the two header lines are not rows, so only the
		// three samples are.
		assertEquals(3, data.getRows().size());

		VMStatAnalysisResult result = VMStatAnalyzer.analyze(data);
		// This output has no timestamp column, and the timestamp series stays null.
		assertNull(result.getTimestamps());
		assertEquals(List.of(19, 26, 17), result.getR());
		assertEquals(List.of(42264, 42264, 42264), result.getUsed());       // buff
		assertEquals(List.of(22199372, 22199372, 22199372), result.getFree());
		assertEquals(List.of(1331, 2958, 5952), result.getCs());
		assertEquals(List.of(84, 100, 100), result.getCpu());             // us + sy + wa + st
	}

	/** vmstat of older procps has no st column; CPU is then us + sy + wa. */
	@Test
	void cpuWithoutStealColumn() {
		VMStatData data = VMStatParser.parse(List.of(
				"procs -----------memory---------- ---swap-- -----io---- -system-- ----cpu----",
				" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa",
				" 1  0      0 812345  12345 234567    0    0     3     4   50   60  5  2 92  1"));
		// The sum is 5 + 2 + 1 = 8 from us, sy and wa, with the idle 92 left out.
		assertEquals(List.of(8), VMStatAnalyzer.analyze(data).getCpu());
	}
}
