package com.renvalor.fastthread.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.AuthData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The thread dump API, behind the licence guard: a posted dump is parsed, analysed and answered
 * with its report and the problems found, as JSON (read back with Gson, as its readers do) or XML.
 */
class FastThreadAPIServletTest {

	/**
	 * The path is relative to the working directory, which must be the project root.
	 */
	private static final String DUMP = "src/test/resources/fastthread/hotspot-jstack.txt";

	/**
	 * Calls the servlet's analyze directly with a mock POST request. The upload path, file name,
	 * AuthData(false), host "localhost", accept type and XML root element are fixed, and the last
	 * flag is false. The host is what the returned graph URL starts with.
	 */
	private Object analyze(List<String> lines, AcceptType acceptType) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthread-api");
		return new FastThreadAPIServlet().analyze("/uploads/--hotspot-jstack.txt--1", "hotspot-jstack.txt", lines, request,
				new AuthData(false), "localhost", acceptType, FastThreadAPIServlet.FT_XML_ROOT_ELEMENT, false);
	}

	@Test
	void answersJSONWithTheReportAndTheDeadlock() throws Exception {
		String json = (String) analyze(Files.readAllLines(Path.of(DUMP)), AcceptType.JSON);

		FastThreadJSONResponse response = new Gson().fromJson(json, FastThreadJSONResponse.class);
		assertTrue(response.getIsSuccess());
		assertTrue(response.getGraphURL().startsWith("http://localhost/my-thread-report.jsp?1LineFilePath="), response.getGraphURL());
		assertEquals(1, response.getThreadDumpReport().size());
		ThreadDumpReport report = response.getThreadDumpReport().get(0);
		// The dump has 10 threads, the same 3 + 4 + 3 counted by state in the analysis test.
		assertEquals(10, report.getThreadCount());
		assertFalse(report.getThreadStates().isEmpty());
		boolean deadlock = false;
		for (Problem problem : report.getProblem()) {
			// The flag is ORed across all problems, so any one SEVERE problem mentioning a
			// deadlock is enough.
			deadlock |= problem.getLevel() == ProblemLevel.SEVERE && problem.getDescription().contains("deadlock");
		}
		assertTrue(deadlock, json);
	}

	@Test
	void answersXMLUnderItsRoot() throws Exception {
		String xml = (String) analyze(Files.readAllLines(Path.of(DUMP)), AcceptType.XML);

		assertTrue(xml.startsWith("<fastthreadResponse>"), xml);
		assertTrue(xml.contains("<threadDumpReport>"), xml);
	}

	@Test
	void answersAFaultForTextThatIsNoThreadDump() throws Exception {
		// Two plain text lines hold no thread dump, so the answer is a failure carrying the
		// parsing-failed reason.
		String json = (String) analyze(Arrays.asList("hello", "world"), AcceptType.JSON);

		FastThreadJSONResponse response = new Gson().fromJson(json, FastThreadJSONResponse.class);
		assertFalse(response.getIsSuccess());
		assertEquals(FastThreadAPIServlet.LOG_PARSING_FAILED, response.getFault().getReason());
	}
}
