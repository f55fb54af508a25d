package com.renvalor.heaphero.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TContext;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.XML;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * POSTs a heap dump, made at test time, to the heap API servlet (mapped at /heap-hero-api) and reads
 * its answer.
 */
class HeapHeroAPIServletTest {

	/** Instances that make up more than a tenth of the heap, MAT's leak suspect. */
	static class Suspect {
		long a;
		long b;
	}

	/**
	 * Static so the instances stay reachable, because the live-only dump below keeps just
	 * reachable objects and these must be in it.
	 */
	static List<Suspect> suspects = new ArrayList<>();

	@TempDir
	static Path dir;
	static byte[] dump;
	/** No real user has a negative id. */
	static final int USER_ID = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	static final String API_KEY = "hh-test-key" + USER_ID;

	@BeforeAll
	static void dumpHeap() throws Exception {
		// These context flags are set before any servlet or DAO runs and are cleared again in
		// clear().
		TContext.getTContext().put(TContext.TEST, Boolean.TRUE);
		TContext.getTContext().put(TContext.NETWORK_ERROR, Boolean.TRUE);
		System.setProperty("uploadDir", dir.toString());
		// Cleared so the default posts run without MAT; only the XML test sets matHome, and only
		// while it runs.
		System.clearProperty("matHome");
		// a fifth of the heap in use, whatever the other tests in this JVM left behind
		Runtime runtime = Runtime.getRuntime();
		// Divides the bytes in use by 24 and then by 5, with 600,000 as a floor. 120,000,000 bytes
		// in use gives 1,000,000 instances, while 10,000,000 bytes gives 83,333, so the floor
		// applies.
		long count = Math.max(600_000, (runtime.totalMemory() - runtime.freeMemory()) / 24 / 5);
		for (long i = 0; i < count; i++) {
			suspects.add(new Suspect());
		}
		Path file = dir.resolve("posted.hprof");
		// The true argument dumps only live objects, and the call fails if the file already
		// exists, so the file goes into this class's fresh temp folder.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.toString(), true);
		dump = Files.readAllBytes(file);
		// The bytes stay in memory for every post; the file is removed so the upload folder holds
		// only what the servlet writes.
		Files.delete(file);
		// Registers the key that every successful post sends; clear() deletes the row by USER_ID.
		new APIAccessDAO().insert(USER_ID, API_KEY, SignupServlet.DEFAULT_MAX_COUNT, SignupServlet.DEFAULT_TIME_PERIOD, "127.0.0.1");
	}

	@AfterAll
	static void clear() throws Exception {
		TContext.getTContext().clear();
		System.clearProperty("uploadDir");
		System.clearProperty("matHome");
		// Deletes the api_access row added in setup, matched by this class's own negative user id,
		// so the key does not outlive the run.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
			statement.setInt(1, USER_ID);
			statement.execute();
		}
	}

	/**
	 * Builds the POST the API servlet receives: key and file name as parameters and the raw dump
	 * as the body. A null accept leaves the parameter out, and the first test reads that answer as
	 * JSON.
	 */
	private static MockHttpServletResponse post(String apiKey, String accept) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-hero-api");
		request.setParameter("apiKey", apiKey);
		request.setParameter("fileName", "posted.hprof");
		if (accept != null) {
			request.setParameter("accept", accept);
		}
		request.setContent(dump);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new HeapHeroAPIServlet().doPost(request, response);
		return response;
	}

	@Test
	void postedDumpIsAnsweredWithTotalsProblemsAndReportLinks() throws Exception {
		MockHttpServletResponse response = post(API_KEY, null);
		assertEquals(HttpServletResponse.SC_OK, response.getStatus());
		HeapHeroJSONResponse answer = new Gson().fromJson(response.getContentAsString(), HeapHeroJSONResponse.class);
		assertNotNull(answer.getTotalSize(), response.getContentAsString());
		// The object count arrives with commas, so "1,234,567" becomes 1234567. It must exceed the
		// Suspect count because the dump holds the rest of the JVM too.
		assertTrue(Long.parseLong(answer.getObjectCount().replace(",", "")) > suspects.size());
		assertNotNull(answer.getProblems());
		assertTrue(answer.getLargeClasses().stream().anyMatch(e -> e.getName().endsWith("HeapHeroAPIServletTest$Suspect")));
		assertTrue(answer.getWebReport().contains("my-heap-report.jsp?p="), answer.getWebReport());
		assertTrue(answer.getPdfReport().endsWith("&isPrinterFriendly=true"));

		// The share link opens the stored report into the session, for the report pages.
		MockHttpServletRequest open = new MockHttpServletRequest("GET", "/my-heap-report.jsp");
		// The share parameter is everything after the first "p=", so a link ending in "?p=abc"
		// gives "abc".
		open.setParameter("p", answer.getWebReport().substring(answer.getWebReport().indexOf("p=") + 2));
		MockHttpServletResponse opened = new MockHttpServletResponse();
		new MyHDReportServlet().doGet(open, opened);
		assertEquals("heap-report2_0.jsp?", opened.getRedirectedUrl());
		WebResponse report = (WebResponse) open.getSession().getAttribute("hdJsonResponse");
		// The total in the API answer must match the total in the session's report, which ties
		// both to one analysis.
		assertEquals(answer.getTotalSize(), report.heapReportResponse.heapStatsResponse.totalCount);
		assertTrue(report.heapReportResponse.largeClassesResponse.buildLargeClasses.contains("HeapHeroAPIServletTest$Suspect"));
	}

	@Test
	void shareLinkOutsideTheUploadFolderIsRefused() throws Exception {
		MockHttpServletRequest open = new MockHttpServletRequest("GET", "/my-heap-report.jsp");
		// p carries a base64-encoded path. A path outside the upload folder must be forwarded to
		// an error page rather than redirected, and must leave no report in the session.
		open.setParameter("p", CodecUtil.base64Encode("/etc/passwd"));
		MockHttpServletResponse opened = new MockHttpServletResponse();
		new MyHDReportServlet().doGet(open, opened);
		assertNull(opened.getRedirectedUrl());
		assertNotNull(opened.getForwardedUrl());
		assertNull(open.getSession().getAttribute("hdJsonResponse"));
		assertEquals(MyHDReportServlet.INVALID_REQUEST, open.getSession().getAttribute("error"));
	}

	@Test
	void matAnswersInXmlWithItsLeakSuspectAsAProblem() throws Exception {
		System.setProperty("matHome", Paths.get("stubs/standin/mat").toAbsolutePath().toString());
		try {
			MockHttpServletResponse response = post(API_KEY, "xml");
			assertEquals(HttpServletResponse.SC_OK, response.getStatus());
			JSONObject answer = XML.toJSONObject(response.getContentAsString()).getJSONObject(HeapHeroAPIServlet.HH_XML_ROOT_ELEMENT);
			// Size text such as "12.5 mb": digits and dots, a space, then kb, mb or gb.
			assertTrue(answer.getString("totalSize").matches("[0-9.]+ (kb|mb|gb)"), answer.toString());
			assertTrue(answer.getBoolean("isProblem"));
			Object problems = answer.get("problems");
			assertTrue(problems.toString().contains("HeapHeroAPIServletTest$Suspect"), problems.toString());
		} finally {
			System.clearProperty("matHome");
		}
	}

	@Test
	void unknownApiKeyIsRefusedWithoutAnalysis() throws Exception {
		MockHttpServletResponse response = post("no-such-key", null);
		// A key with no api_access row must give 401 with the message in the body.
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response.getStatus());
		assertTrue(response.getContentAsString().contains("Invalid API key"), response.getContentAsString());
	}
}
