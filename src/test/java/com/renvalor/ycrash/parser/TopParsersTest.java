/*
 * Checks that TopParserFactory picks the right parser from the lines of each top format the agents
 * send, and checks the TopData each parser yields. The formats are Linux in MiB or KiB, macOS,
 * Alpine, the Go agent and two Windows listings, and memory is converted to bytes throughout.
 * Several tests then pass the snapshots to TopAnalyzer.buildTaskTable, whose rows are keyed by
 * pid, to check derived values such as memory as a share of the total or CPU time in milliseconds.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The top formats the agents send, each chosen by TopParserFactory and parsed.
 */
class TopParsersTest {

	/**
	 * Byte multipliers; memory checks allow a tolerance of one KB because MiB values such as
	 * 24104.6 carry only one decimal.
	 */
	private static final double KB = 1024, MB = KB * 1024, GB = MB * 1024;

	private static List<TopData> parse(String file, Class<?> expectedParser) {
		List<String> lines = YCTestData.lines(file);
		TopParser parser = TopParserFactory.chooseParser(lines);
		assertInstanceOf(expectedParser, parser);
		return parser.parse(lines);
	}

	@Test
	void linuxMemoryLinesInMiB() {
		TopData topData = parse("top.txt", TopUnixParser.class).get(0);
		assertEquals(24104.6 * MB, topData.getMemStats().getTotal(), KB);
		assertEquals(21177.8 * MB, topData.getMemStats().getFree(), KB);
		assertEquals(936.5 * MB, topData.getMemStats().getBuffCache(), KB);
		assertEquals(5, topData.getTopTasks().size());
		assertEquals(137, topData.getTotalTasks());
		// Task memory columns are in KiB, so 9575132 is multiplied by 1024 to give bytes.
		assertEquals(9575132 * KB, topData.getTopTasks().get(2).getVirt(), 1);
	}

	/** procps 3.3.9 heads its memory line "KiB Mem:". */
	@Test
	void linuxMemoryLineInKiB() {
		List<String> lines = List.of(
				"top - 10:00:00 up 1 day,  2 users,  load average: 0.50, 0.40, 0.30",
				"Tasks: 120 total,   1 running, 119 sleeping,   0 stopped,   0 zombie",
				"%Cpu(s):  2.0 us,  1.0 sy,  0.0 ni, 96.5 id,  0.5 wa,  0.0 hi,  0.0 si,  0.0 st",
				"KiB Mem:   8175904 total,  2175904 used,  6000000 free,   123456 buffers",
				"KiB Swap:  2097148 total,        0 used,  2097148 free.  1234567 cached Mem",
				"",
				"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND",
				" 1234 app       20   0 4567890 876543  12345 S  12.5 10.7   1:23.45 java");
		// The lines are passed inline, without the parser-type check, to show that the older KiB
		// header is parsed as well.
		TopData topData = TopParserFactory.chooseParser(lines).parse(lines).get(0);
		// A KiB total is multiplied by 1024 only once to give bytes.
		assertEquals(8175904 * KB, topData.getMemStats().getTotal(), 1);
		assertEquals(1, topData.getTopTasks().size());
	}

	/** Memory from the PhysMem line; the last line of the file is read too. */
	@Test
	void macTop() {
		List<TopData> topDatas = parse("top-mac.txt", TopMacParser.class);
		TopData topData = topDatas.get(0);
		assertEquals(OSType.MAC, topData.getTopDataType());
		// PhysMem values are converted from GB to bytes: 14 GB used out of 16 GB total.
		assertEquals(14 * GB, topData.getMemStats().getUsed(), 1);
		assertEquals(16 * GB, topData.getMemStats().getTotal(), 1);
		assertEquals(2, topData.getTopTasks().size());
		TopTask brave = topData.getTopTasks().get(1);
		assertEquals(2821, brave.getPid());
		assertEquals(68.9f, brave.getCpu(), 0.001);
		assertEquals(1024 * MB, brave.getMem(), 1);
		assertEquals(TaskType.SLEEPING, brave.getTaskType());

		TopAnalysisResult result = new TopAnalysisResult();
		TopAnalyzer.buildTaskTable(result, topDatas, null, null, null, new MockHttpServletRequest());
		// buildTaskTable turns the task's memory bytes into a percentage of the snapshot's total
		// memory.
		assertEquals(6.25f, result.getTable().get(2821L).getMemory(), 0.001);   // 1 GB of 16 GB
	}

	@Test
	void alpineTop() {
		TopData topData = parse("top-alpine.txt", TopAlpineUnixParser.class).get(0);
		assertEquals(1872848 * KB, topData.getMemStats().getUsed(), 1);
		assertEquals(1110512 * KB, topData.getMemStats().getBuffCache(), 1);     // cached
		assertEquals(78264 * KB, topData.getMemStats().getBuffers(), 1);         // buff
		assertEquals((1872848 + 164744) * KB, topData.getMemStats().getTotal(), 1);   // used holds buff and cached
		assertEquals(2, topData.getTotalTasks());
		TopTask java = topData.getTopTasks().get(0);
		assertEquals(161, java.getPid());
		// Here CPU and memory are both kept as percentages, not bytes.
		assertEquals(11f, java.getCpu(), 0.001);
		assertEquals(69f, java.getMem(), 0.001);
		// The command keeps its full path and arguments.
		assertEquals("/usr/local/openj9/bin/java -Xmx1g -jar app.jar", java.getCommand());
	}

	/** Each "top:" line of the Go agent starts a snapshot with its time of day. */
	@Test
	void goAgentTop() {
		List<TopData> topDatas = parse("top-go.txt", TopGoParser.class);
		assertEquals(2, topDatas.size());
		assertNotNull(topDatas.get(0).getTimestamp());
		// The time of day on the top: line becomes the snapshot's Calendar timestamp; the second
		// snapshot has its own.
		assertEquals(11, topDatas.get(0).getTimestamp().get(Calendar.HOUR_OF_DAY));
		assertEquals(33, topDatas.get(1).getTimestamp().get(Calendar.SECOND));
		assertEquals(2, topDatas.get(0).getTopTasks().size());
		assertEquals(12.5f, topDatas.get(0).getTopTasks().get(1).getCpu(), 0.001);

		TopAnalysisResult result = new TopAnalysisResult();
		TopAnalyzer.buildTaskTable(result, topDatas, null, null, null, new MockHttpServletRequest());
		assertEquals(0.5f, result.getTable().get(941545L).getCpu(), 0.001);
	}

	/** PowerShell Get-Process: CPU(s) are seconds, the working set is in KB. */
	@Test
	void windowsGetProcess() {
		List<TopData> topDatas = parse("top-windows.txt", TopWindowsParser.class);
		// Get-Process rows go to getTopWinTasks, not getTopTasks.
		assertEquals(2, topDatas.get(0).getTopWinTasks().size());

		TopAnalysisResult result = new TopAnalysisResult();
		TopAnalyzer.buildTaskTable(result, topDatas, null, null, null, new MockHttpServletRequest());
		TaskTableRow java = result.getTable().get(7712L);
		assertEquals("java", java.getCommand());
		// The working set in KB is multiplied by 1024 to give bytes.
		assertEquals(398520 * KB, java.getMemory(), 1);
		// CPU seconds become milliseconds: 152310 ms is 152.31 s.
		assertEquals(152310, java.getDurationInms());
	}

	@Test
	void windowsProcessList() {
		// The second Windows format fills getTopTasks with ordinary TopTask rows.
		List<TopTask> tasks = parse("top-windows2.txt", TopWindowsParser2.class).get(0).getTopTasks();
		assertEquals(2, tasks.size());
		assertEquals(7712, tasks.get(0).getPid());
		assertEquals(12.5f, tasks.get(0).getCpu(), 0.001);
		// Memory ends up in bytes: 1 MiB for the first task and 20 MiB for the second.
		assertEquals(1024 * KB, tasks.get(0).getMem(), 1);
		assertEquals(20 * MB, tasks.get(1).getMem(), 1);
	}
}
