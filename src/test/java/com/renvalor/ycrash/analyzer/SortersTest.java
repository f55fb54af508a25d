/*
 * Exercises CPUSorter, MemorySorter and TopTableSorter on TaskTableRow lists, including a 200-row
 * sort with many ties, to check that the comparators stay consistent.
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.report.TopTableSorter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The process-table comparators keep the Comparator contract (equal rows compare as 0).
 */
class SortersTest {

	private static TaskTableRow row(long pid, float cpu, float memory) {
		TaskTableRow row = new TaskTableRow(pid);
		row.setCpu(cpu);
		row.setMemory(memory);
		return row;
	}

	@Test
	void equalRowsCompareAsZeroAndManyEqualRowsSort() {
		// Each pair differs only in the field that sorter does not compare, so the result must be
		// 0.
		assertEquals(0, new CPUSorter().compare(row(1, 5f, 1f), row(2, 5f, 2f)));
		assertEquals(0, new MemorySorter().compare(row(1, 5f, 1f), row(2, 6f, 1f)));

		List<TaskTableRow> rows = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			// CPU cycles through 0, 1, 2 and memory through 0, 1, which gives many equal rows; the
			// CPU sort puts the highest value first.
			rows.add(row(i, i % 3, i % 2));
		}
		rows.sort(new CPUSorter());
		assertEquals(2f, rows.get(0).getCpu());
		assertEquals(0f, rows.get(199).getCpu());
		rows.sort(new MemorySorter());
		assertEquals(1f, rows.get(0).getMemory());
		TopTableSorter.sort(TopTableSorter.Order.PROCESS_ASCENDING, rows);
		assertEquals(0, rows.get(0).getProcessId());
	}
}
