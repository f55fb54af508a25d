/*
 * Fills static holders with duplicate strings, empty HashMaps and boxed Integers, dumps this JVM's
 * live heap, and runs PowerBroker.webInvoke once in @BeforeAll on a mock request bound to a shared
 * session. The tests then read the filled WebResponse, the stored JSON report and the session, and
 * run ResponseExtractor's sub-page checks against that same session. Only the MAT test makes its
 * own run, on a junk file with matHome set. webResponse, apiResponse, session and metaData are
 * shared, so the tests only read them.
 */
package com.renvalor.heaphero.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.ResponseExtractor;
import com.renvalor.util.TContext;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * A heap dump of this JVM, made with objects the test knows, analysed the way the heap API does it
 * (PowerBroker.webInvoke): by the superpower engine; and Eclipse MAT's stand-in on a file that is
 * no heap dump.
 */
class PowerBrokerTest {

	static final String DUP = "hh-dup-string-value";
	static final int N_DUPS = 20_000;

	/** Kept reachable while the dump is taken. */
	static class Holder {
		/**
		 * Statics keep these reachable, since the dump keeps only live objects.
		 */
		static List<String> dups = new ArrayList<>();
		static List<Map<String, String>> emptyMaps = new ArrayList<>();
		/**
		 * Values start at 1000, above Integer's default cache of -128 to 127, so every valueOf
		 * gives its own object.
		 */
		static Integer[] boxed = new Integer[50_000];
	}

	@TempDir
	static Path dir;
	static File dump;

	/** The superpower run, shared by the tests that read its results. */
	static WebResponse webResponse = new WebResponse();
	static HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();
	static MockHttpSession session = new MockHttpSession();
	static HDMetaData metaData;

	@BeforeAll
	static void dumpAndAnalyse() throws Exception {
		TContext.getTContext().put(TContext.TEST, Boolean.TRUE);
		TContext.getTContext().put(TContext.NETWORK_ERROR, Boolean.TRUE);
		System.setProperty("uploadDir", dir.toString());
		// Cleared so this run uses the superpower engine that the stored report is checked for;
		// the MAT test sets it only for itself.
		System.clearProperty("matHome");
		for (int i = 0; i < N_DUPS; i++) {
			// Copying the chars makes each string a distinct object with equal contents, 20,000
			// duplicates in all.
			Holder.dups.add(new String(DUP.toCharArray()));
			Holder.emptyMaps.add(new HashMap<>());
		}
		for (int i = 0; i < Holder.boxed.length; i++) {
			Holder.boxed[i] = Integer.valueOf(1000 + i);
		}
		dump = dir.resolve("test.hprof").toFile();
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-hero-api");
		// Bound to the shared session so that webInvoke stores its report where the tests and the
		// sub-page requests look for it.
		request.setSession(session);
		metaData = new HDMetaData(dump.getPath(), request);
		PowerBroker.webInvoke(dump.getPath(), metaData, new ProblemPrinter(Boolean.TRUE), new ProblemPrinter(Boolean.TRUE), request,
				webResponse, apiResponse);
	}

	@AfterAll
	static void clear() {
		TContext.getTContext().clear();
		System.clearProperty("uploadDir");
		System.clearProperty("matHome");
	}

	@Test
	void reportIsStoredAsJsonAndKeptInTheSession() throws Exception {
		assertSame(webResponse, session.getAttribute(PowerBroker.HD_JSON_RESPONSE));
		// metaData names the JSON file webInvoke wrote. It is read back with Gson so the test
		// checks what was stored, not just what is held in memory.
		String json = new String(Files.readAllBytes(Paths.get(metaData.getLocalJSONFilePath())), StandardCharsets.UTF_8);
		WebResponse stored = new Gson().fromJson(json, WebResponse.class);
		ReportResponse report = stored.heapReportResponse;
		assertEquals(PowerBroker.Type.SUPER_POWER, report.processor);
		assertTrue(report.dStrings.isDetected);
		assertTrue(report.dStrings.histogram.contains(DUP));
		assertTrue(report.iCollections.isDetected);
		assertTrue(report.boxedNumbers.histogram.contains("j.l.Integer"));
		// The API total and the stored report's total come from the same run and must agree.
		assertEquals(apiResponse.getTotalSize(), report.heapStatsResponse.totalCount);
		assertNotNull(report.heapStatsResponse.gcRoots);
		assertNotNull(stored.timestamp);
	}

	/** A request for a report sub-page, on the session the analysis filled. */
	private static MockHttpServletRequest page(String id, String type) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/heap-report-a-object.jsp");
		request.setSession(session);
		request.setParameter("id", id);
		// The type parameter is added only when asked for, because the type-reference checks read
		// it and the class and object checks do not.
		if (type != null) {
			request.setParameter(ResponseExtractor.TYPE, type);
		}
		return request;
	}

	@Test
	void subPagesAnswerFromTheSessionsReport() {
		ReportResponse report = webResponse.heapReportResponse;
		assertTrue(report.largeClassesResponse.buildLargeClasses.contains("heap-report-a-class.jsp?id=0"));
		assertTrue(ResponseExtractor.getClassReferencesTitle(page("0", null)).contains("instances of"));
		assertTrue(ResponseExtractor.getObjectReferencesTitle(page("0", null)).startsWith("What does"));
		// Id 100000 lies past the entries the report holds and gets the generic error. The
		// non-numeric id "x" gets the session-expired error instead.
		assertEquals(HeapHTMLBuilders.ERR_GENERIC, ResponseExtractor.getClassReferencesTitle(page("100000", null)));
		assertEquals(HeapHTMLBuilders.ERR_SESSION_EXPIRED, ResponseExtractor.isRequestValid(page("x", null)));

		assertTrue(report.dStrings.isReferencesHistogram);
		assertTrue(report.dStrings.referencesHistogram.contains("heap-report-a-type.jsp?id=0&type=ds"));
		// null means the request passed the check.
		assertNull(ResponseExtractor.isTypeRefRequestValid(page("0", "ds")));
		assertEquals(HeapHTMLBuilders.ERR_GENERIC, ResponseExtractor.isTypeRefRequestValid(page("100000", "ds")));
	}

	@Test
	void matFailsOnAFileThatIsNoHeapDump() throws Exception {
		File junk = dir.resolve("junk.hprof").toFile();
		Files.write(junk.toPath(), "not a heap dump".getBytes(StandardCharsets.UTF_8));
		System.setProperty("matHome", Paths.get("stubs/standin/mat").toAbsolutePath().toString());
		try {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-hero-api");
			HDMetaData junkMetaData = new HDMetaData(junk.getPath(), request);
			IllegalStateException e = assertThrows(IllegalStateException.class, () -> PowerBroker.webInvoke(junk.getPath(), junkMetaData,
					new ProblemPrinter(Boolean.TRUE), new ProblemPrinter(Boolean.TRUE), request, new WebResponse(), new HeapHeroJSONResponse()));
			assertEquals("Failed to do heap dump analysis", e.getMessage());
		} finally {
			System.clearProperty("matHome");
		}
	}
}
