/*
 * Runs the whole pipeline on a sample dump. It parses the dump, analyses the first ThreadDump, and
 * stores the AnalysisResult in a mock session under fastThreadAnalysisResult1. It then builds the
 * report sections for dump 1 with PatternsHTMLBuilder and inspects their buffers and problem
 * counts. The attribute suffix and the dump number passed to buildContent, toReportContent and
 * getResult are both 1, and getResult(session, 1) returns that stored result.
 */
package com.renvalor.fastthread.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The report sections of one dump, built from the session as the report page builds them: each
 * section shows what it found and records its problems.
 */
class FastThreadHTMLReporterTest {

	private MockHttpSession session;
	private MockHttpServletRequest request;
	private PatternsHTMLBuilder content;

	@BeforeEach
	void buildSections() throws Exception {
		content = buildSections("hotspot-jstack.txt");
	}

	/** The sections of the file's first dump, built from the session as the report page does. */
	private PatternsHTMLBuilder buildSections(String file) throws Exception {
		List<String> lines = Files.readAllLines(Path.of("src/test/resources/fastthread", file));
		ThreadDumps threadDumps = new ThreadDumpParserOrchestrator().parse(lines, file);
		// Only the first dump is analysed, even for files that hold more than one.
		AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(threadDumps.getThreadDumps().get(0), null);
		session = new MockHttpSession();
		session.setAttribute("fastThreadAnalysisResult1", result);
		request = new MockHttpServletRequest();
		request.setSession(session);
		PatternsHTMLBuilder sections = new PatternsHTMLBuilder();
		sections.buildContent(session, 1, request);
		// The result in the session is this same object, so the session's result now carries the
		// built sections as well.
		result.setHtmlContent(sections);
		return sections;
	}

	@Test
	void reportsTheDeadlockedThreads() {
		// worker-A and worker-B on monitors, jlock-1 and jlock-2 on ReentrantLocks
		String deadlock = content.deadlockContent.toString();
		// The message argument prints the whole section if the check fails.
		assertTrue(deadlock.contains("worker-A") && deadlock.contains("worker-B") && deadlock.contains("jlock-2"), deadlock);
		List<ProblemCountDescription> unresponsive = content.pc.getProblemCountMap().get(Pattern.Effect.UNRESPONSIVE);
		assertEquals(Pattern.DEADLOCK, unresponsive.get(0).getPattern());
		// The header counts 4 threads: the two monitor threads and the two lock threads named
		// above.
		assertTrue(unresponsive.get(0).getHeaderDescription().startsWith("4 threads are in deadlock"));
	}

	@Test
	void reportsTheThreadThatBlocksOthers() throws Exception {
		PatternsHTMLBuilder sections = buildSections("hotspot-two-dumps.txt");

		List<String> lines = sections.trafficJamContent.values().iterator().next();
		// The first line links to the transitive-blocks page for dump 1 with the blocker's nId.
		// The second line shows the blocker, then the thread it blocks, with "<" escaped as
		// "&lt;".
		assertTrue(lines.get(0).startsWith("<a href=\"transitive-blocks?dumpId=1&nId="), lines.get(0));
		assertEquals("holder &lt;--- waiter<br/>", lines.get(1));
		// A traffic jam is filed in the warning map, not the problem map that holds the deadlock.
		assertEquals(Pattern.TRAFFIC_JAM, sections.pc.getWarningCountMap().get(Pattern.Effect.UNRESPONSIVE).get(0).getPattern());
	}

	@Test
	void putsThePatternsWithProblemsFirstInTheReport() {
		String html = new FastThreadHTMLReporter(session).toReportContent(1, request);

		// Patterns with problems are placed first, so the DEADLOCK heading comes before PORTFOLIO.
		assertTrue(html.indexOf("<h2>DEADLOCK</h2>") < html.indexOf("<h2>PORTFOLIO</h2>"), html);
		// worded in the free edition too
		assertTrue(html.contains("4 threads are in deadlock"), html);
		assertTrue(html.contains("<h2>EXECUTION_STATS</h2>"));
	}

	@Test
	void countsThreadStatesForTheCharts() {
		AnalysisResult result = FastThreadHTMLReporter.getResult(session, 1);
		int total = FastThreadHTMLReporter.getTotalThreadsCount(result.getThreadStates());

		assertEquals(10, total);
		// 1 of 3 gives 33.33, rounded to two decimals; a total of 0 gives 0 rather than NaN or an
		// exception.
		assertEquals(33.33f, FastThreadHTMLReporter.getPercentageFloat(1, 3));
		assertEquals(0f, FastThreadHTMLReporter.getPercentageFloat(1, 0));
		String json = FastThreadHTMLReporter.threadStatesJSON(result.getThreadStates(), Boolean.TRUE);
		// Three of the 10 threads are BLOCKED, and each chart point is written as "{ y: n, label:
		// \"STATE\"}".
		assertTrue(json.contains("{ y: 3, label: \"BLOCKED\"}"), json);
		assertTrue(FastThreadHTMLReporter.threadStatesColorset(result.getThreadStates()).contains("#d9534f"));
	}
}
