/*
 * Tests the GC log API in two ways. Most tests call GCAPIServlet.analyze directly with a classpath
 * log split into lines and a mock POST request, then decode the JSON or inspect the XML it
 * returns. The last test posts raw log bytes through a TestWebApp with a freshly inserted API key
 * and then reads the stored report row. Before each test the uploadDir system property points at a
 * new temporary directory and is restored afterwards. Rows the end-to-end test creates are deleted
 * in cleanUp by the random user id it recorded.
 */
package com.renvalor.diamondgc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.CodecUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * POST a GC log to /analyzeGC: GCAPIServlet.analyze as BaseAPIServlet calls it once the API key
 * is accepted, and the whole call through the web app (report row; graphs in the S3 bucket: GCOnS3Test).
 * classic-parallel.log holds 5 GCs (3 young, 2 full) pausing 11.7256, 24.11, 8, 90
 * and 120 ms, 253.8366 ms in all, over 5.442 s from its first to its last timestamp.
 */
class GCAPIServletTest {

	/**
	 * JUnit gives each test its own temporary directory and deletes it afterwards.
	 */
	@TempDir
	Path uploadDir;

	/**
	 * The uploadDir value in effect before the test, or null if there was none, so that
	 * restoreUploadDir can either reset it or clear it.
	 */
	private String savedUploadDir;

	/**
	 * Stays 0 unless apiKey() runs in this test instance, and cleanUp touches the database only
	 * when it is non-zero.
	 */
	private int apiUserId;

	@BeforeAll
	static void headless() {
		// Set before any test in the class runs, so AWT stays headless for everything the analysis
		// does.
		System.setProperty("java.awt.headless", "true");
	}

	@BeforeEach
	void setUploadDir() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void restoreUploadDir() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	/**
	 * The whole log file as bytes, for the HTTP body. A missing resource makes getResourceAsStream
	 * return null, and that fails on the readAllBytes call.
	 */
	private static byte[] log(String name) throws Exception {
		try (InputStream in = GCAPIServletTest.class.getResourceAsStream("/gc/" + name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Splits a classpath log into UTF-8 lines, the form analyze takes.
	 */
	static List<String> lines(String name) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(GCAPIServletTest.class.getResourceAsStream("/gc/" + name), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	/**
	 * The report path is uploadDir/shared/--gc.log--1-2-3. The expected web and PDF links are
	 * built from this same path, so the two must stay in step.
	 */
	private Object analyze(MockHttpServletRequest request, List<String> lines, AcceptType acceptType) throws Exception {
		String filePath = uploadDir.resolve("shared").resolve("--gc.log--1-2-3").toString();
		return new GCAPIServlet().analyze(filePath, "gc.log", lines, request, new AuthData(Boolean.FALSE), "127.0.0.1", acceptType,
				GCAPIServlet.GC_XML_ROOT_ELEMENT, false);
	}

	@Test
	void jsonAnswerCarriesTheKPIsHeapSizesAndLinks() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");

		// With AcceptType.JSON, analyze returns a String that decodes into GCEasyJSONResponse.
		GCEasyJSONResponse response = new Gson().fromJson((String) analyze(request, lines("classic-parallel.log"), AcceptType.JSON),
				GCEasyJSONResponse.class);

		assertTrue(response.getIsSuccess());
		// 100 - 100 * 253.8366 / 5442
		assertEquals(95.336f, response.getGcKPI().getThroughputPercentage(), 0.001f);
		// The average pause is 253.8366 / 5 = 50.767 ms, and the largest is the 120 ms Full GC.
		assertEquals(50.767f, response.getGcKPI().getAveragePauseTime(), 0.001f);
		assertEquals(120f, response.getGcKPI().getMaxPauseTime(), 0.001f);
		// 251392 KB allocated is 245.5 MB.
		assertEquals("245.5 mb", response.getJvmHeapSize().getTotal().getAllocatedSize());
		assertEquals("75.81 mb", response.getJvmHeapSize().getTotal().getPeakSize());
		assertEquals("171 mb", response.getJvmHeapSize().getOldGen().getAllocatedSize());
		assertEquals(5, response.getGcStatistics().getTotalGCCount());
		assertEquals(2, response.getGcStatistics().getFullGCCount());
		assertNull(response.getProblem());
		// The links carry the report path Base64-encoded, plus channel=API; the PDF link also adds
		// isPrinterFriendly=true.
		String p = CodecUtil.base64Encode(uploadDir.resolve("shared").resolve("--gc.log--1-2-3").toString());
		assertEquals("http://localhost/my-gc-report.jsp?p=" + p + "&channel=API", response.getWebReport());
		assertEquals("http://localhost/my-gc-report.jsp?p=" + p + "&channel=API&isPrinterFriendly=true", response.getPdfReport());
	}

	@Test
	void xmlAnswerReportsPausesOverTheConfiguredLimit() throws Exception {
		// The property is set before analyze so that this limit applies to the call, and the
		// finally block clears it so later tests see no limit set.
		System.setProperty("threshold.GC_MAX_PAUSE_TIME", "0.1");
		try {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
			String xml = (String) analyze(request, lines("classic-parallel.log"), AcceptType.XML);

			assertTrue(xml.startsWith("<gceasyResponse>"), xml);
			assertTrue(xml.contains("<throughputPercentage>95.336</throughputPercentage>"), xml);
			assertTrue(xml.contains("<level>SEVERE</level><description>Long GC pauses"), xml);
		} finally {
			System.clearProperty("threshold.GC_MAX_PAUSE_TIME");
		}
	}

	@Test
	void badTimeFilterAndUnknownLogsGetErrorAnswers() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		// A LAST_TIME value that cannot be read as a time makes filtering fail before any
		// analysis.
		request.setParameter(TimeFilterInputParser.LAST_TIME, "two hours");
		BaseJSONResponse filterError = new Gson().fromJson((String) analyze(request, lines("classic-parallel.log"), AcceptType.JSON),
				BaseJSONResponse.class);
		assertFalse(filterError.getIsSuccess());
		assertEquals("Failed to filter GC Logs", filterError.getFault().getReason());

		BaseJSONResponse parseError = new Gson().fromJson(
				(String) analyze(new MockHttpServletRequest(), Arrays.asList("hello", "world"), AcceptType.JSON), BaseJSONResponse.class);
		assertEquals(GCAPIServlet.LOG_PARSING_FAILED, parseError.getFault().getReason());

		// The whole log joined into a single line stands for an upload that lost its line breaks.
		// The fault details then point to curl's --data-binary option.
		String oneLine = String.join(" ", lines("classic-parallel.log"));
		BaseJSONResponse noLineBreaks = new Gson().fromJson((String) analyze(new MockHttpServletRequest(), List.of(oneLine), AcceptType.JSON),
				BaseJSONResponse.class);
		assertTrue(noLineBreaks.getFault().getDetails().contains("--data-binary"), noLineBreaks.getFault().getDetails());
	}

	/** An API key of its own user (api_access), for calls through the web app; cleanUp removes both. */
	private String apiKey() {
		// A random user id from 1000000 up to but excluding 2000000000. It is never 0, so cleanUp
		// runs, and is stored so the report lookup and cleanUp use the same id.
		apiUserId = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
		String key = "gc-api-" + UUID.randomUUID();
		new APIAccessDAO().insert(apiUserId, key, 1000, 30, "127.0.0.1");
		return key;
	}

	@AfterEach
	void cleanUp() throws Exception {
		if (apiUserId == 0) {
			return;
		}
		// Both deletes share one connection; reports go first, then the API key row, each matched
		// by the test's user id.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement reports = cxn.prepareStatement("DELETE FROM gc_report WHERE user_id = ?");
				PreparedStatement keys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
			reports.setInt(1, apiUserId);
			reports.execute();
			keys.setInt(1, apiUserId);
			keys.execute();
		}
	}

	@Test
	void apiReportIsListedWithItsVerdictAndKPIs() throws Exception {
		// The web app runs inside try-with-resources, so it is closed even when an assertion
		// fails.
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// The log is posted as a text/plain body, and the API key goes in the query string.
			HttpResponse<String> answer = app.post("/analyzeGC?apiKey=" + apiKey(), "text/plain", log("classic-parallel.log"));
			assertTrue(new Gson().fromJson(answer.body(), GCEasyJSONResponse.class).getIsSuccess(), answer.body());

			// The POST must have stored exactly one active API report for this user, with the same
			// KPIs as the direct call.
			List<GCReport> reports = new GCReportDAO().selectAllReportsByTypeActive(apiUserId, ReportType.API);
			assertEquals(1, reports.size());
			assertEquals(ReportStatus.GOOD, reports.get(0).getStatus());
			assertEquals(95.336f, reports.get(0).getThroughput(), 0.001f);
			assertEquals(50.767f, reports.get(0).getAvgPauseTime(), 0.001f);
			assertEquals(120f, reports.get(0).getMaxPauseTime(), 0.001f);
		}
	}
}
