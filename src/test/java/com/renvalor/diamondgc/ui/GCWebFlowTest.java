/*
 * Drives the GC web workflow through TestWebApp. The upload page is posted first, then the process
 * servlet, then the report page. The report is then used again through its share link, the
 * duration grouping, the JSON export and the report list. Each TestWebApp keeps a cookie session,
 * so every request reads what the earlier ones in that session stored. Each test points the
 * uploadDir system property at a fresh temporary folder and puts it back afterwards. Any report
 * and user rows made for the signed-in user are deleted at the end. One test also starts a
 * separate JVM to write a Shenandoah log, and another serves graph images straight through
 * GraphImageServlet.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The GC web workflow through the web app, behind the licence guard: upload (/diamondGCUpload) →
 * gc-easy-progress.jsp → /diamond-gc-process → diamondgc-report.jsp, then the share link with a
 * time filter, the GC duration groups, the JSON export, the report list and the graph images; a
 * Shenandoah log made here, and an hs_err file given to the same upload (the S3 path: GCOnS3Test).
 * classic-parallel.log: 5 GCs pausing 11.7256, 24.11, 8, 90 and 120 ms.
 */
class GCWebFlowTest {

	/**
	 * JUnit gives every test a new empty folder here, and TestWebApp uses it for uploads.
	 */
	@TempDir
	Path uploadDir;

	/**
	 * This holds the uploadDir setting from before the test, or null, so that cleanUp can restore
	 * it.
	 */
	private String savedUploadDir;

	/**
	 * It is set only by the test that signs in. Otherwise it stays 0, and cleanUp runs its deletes
	 * with 0.
	 */
	private int userId;

	@BeforeEach
	void setUploadDir() {
		// The uploadDir property must be set before a TestWebApp starts so that the app writes
		// into the temporary folder.
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Restoring, or clearing, the property keeps it from leaking into later tests in the same
		// JVM.
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		// Report rows go before the user row, and both use the id recorded by the test.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement reports = cxn.prepareStatement("DELETE FROM gc_report WHERE user_id = ?");
				PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE id = ?")) {
			reports.setInt(1, userId);
			reports.execute();
			users.setInt(1, userId);
			users.execute();
		}
	}

	/**
	 * Reads the bundled classic parallel log as bytes for the multipart upload.
	 */
	private static byte[] log() throws IOException {
		try (InputStream in = GCWebFlowTest.class.getResourceAsStream("/gc/classic-parallel.log")) {
			return in.readAllBytes();
		}
	}

	/**
	 * The export is read from the app's current session, so its result follows the last report
	 * processed in that session.
	 */
	private static JSONArray exportedEvents(TestWebApp app) throws Exception {
		return new JSONObject(app.get("/data-exporter?d=GC_DURATION").body()).getJSONArray("gcEvents");
	}

	@Test
	void uploadProgressReportAndTheReportsFollowUps() throws Exception {
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// nanoTime makes the email differ on every run, so the user from an earlier run is
			// never found again.
			String email = "gc-flow" + System.nanoTime() + "@acme.example";
			app.get("/gc-index.jsp");
			app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
			// The user id is looked up by email so that the report query and cleanUp can use it.
			userId = new UserDAO().selectByEmail(email).getUserId();

			// upload: the log is stored (archived) and the browser gets the progress page
			HttpResponse<String> progress = app.postMultipart("/diamondGCUpload", Map.of(), "file", "gc.log", log());
			assertTrue(progress.body().contains("Uploaded: gc.log"), progress.body());

			// the progress page posts to the process servlet: report row, then the report page
			HttpResponse<String> processed = app.postForm("/diamond-gc-process", Map.of());
			assertTrue(processed.headers().firstValue("Location").orElse("").endsWith("/diamondgc-report.jsp"));
			String page = app.get("/diamondgc-report.jsp").body();
			// Throughput and pause numbers: the average pause is (11.7256 + 24.11 + 8 + 90 + 120)
			// / 5 = 253.8356 / 5 ≈ 50.767 ms, and the largest pause is 120 ms.
			assertTrue(page.contains("File: gc.log") && page.contains("95.336%"), page);
			// The share token is the p parameter of the my-gc-report.jsp link in the page, and it
			// is cut off at the first quote or ampersand.
			Matcher share = Pattern.compile("my-gc-report.jsp\\?p=([^\"&']+)").matcher(page);
			assertTrue(share.find(), page);
			String p = share.group(1);
			List<GCReport> reports = new GCReportDAO().selectAllReportsByTypeActive(userId, ReportType.WEB);
			assertEquals(1, reports.size());
			assertEquals(ReportStatus.GOOD, reports.get(0).getStatus());
			assertEquals(95.336f, reports.get(0).getThroughput(), 0.001f);
			assertEquals(50.767f, reports.get(0).getAvgPauseTime(), 0.001f);
			assertEquals(120f, reports.get(0).getMaxPauseTime(), 0.001f);

			// GC durations regrouped by 50 ms
			JSONArray groups = new JSONArray(new JSONObject(app.get("/gc-duration-compute?p=" + p + "&i=50&tu=ms").body())
					.getString("graphContents"));
			// With 50 ms groups, 11.7, 24.1 and 8 fall in 0 - 50, 90 falls in 50 - 100 and 120
			// falls in 100 - 150, which makes three groups, the last with one event.
			assertEquals(3, groups.length());
			assertEquals("0 - 50", groups.getJSONObject(0).getString("label"));
			assertEquals(3, groups.getJSONObject(0).getInt("y"));
			assertEquals("100 - 150", groups.getJSONObject(2).getString("label"));
			assertEquals(1, groups.getJSONObject(2).getInt("y"));

			// JSON export of the events
			JSONArray events = exportedEvents(app);
			assertEquals(5, events.length());
			JSONObject first = events.getJSONObject(0);
			assertEquals("2018-08-01T10:00:00.558+0000", first.getString("timeStamp"));
			assertEquals("64.0 mb", first.getString("heapSizeBeforeGC"));
			assertEquals("YOUNG", first.getString("gcType"));
			// The fifth event's 120 ms pause is exported in seconds as 0.12.
			assertEquals(0.12, events.getJSONObject(4).getDouble("pauseDurationInSecs"), 1e-6);

			// the report list page
			assertTrue(app.get("/gc-user-report?report_type=web").body().contains("My GC Reports (WEB)"));

			// the share link in a new browser, re-run on the last 2 seconds only: just the Full GC at 5.000 s
			app.cookies.getCookieStore().removeAll();
			// The last-period value "2 sec" is URL-encoded.
			HttpResponse<String> shared = app.get("/my-gc-report.jsp?p=" + p + "&" + TimeFilterInputParser.LAST_TIME + "=2%20sec");
			assertTrue(shared.headers().firstValue("Location").orElse("").endsWith("/diamondgc-report.jsp"), shared.body());
			// After the share link runs again with the filter, the session's export holds only the
			// one full GC.
			assertEquals(1, exportedEvents(app).length());
			// Running the report again through the share link adds no new report row.
			assertEquals(1, new GCReportDAO().selectAllReportsByTypeActive(userId, ReportType.WEB).size());
		}
	}

	/** Three System.gc() calls: under Shenandoah each is one concurrent cycle. */
	public static class ThreeSystemGCs {
		static byte[][] kept;

		public static void main(String[] args) {
			for (int i = 0; i < 3; i++) {
				kept = new byte[64][64 << 10];
				System.gc();
			}
		}
	}

	@Test
	void shenandoahLogOfThisJDKGivesItsReport() throws Exception {
		Path log = uploadDir.resolve("shenandoah.log");
		// Starts the java of the running JDK with Shenandoah, a 64 MB heap and the unified gc* log
		// written into the upload folder. Its classpath is the folder or jar holding this test
		// class, so ThreeSystemGCs can be found.
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-XX:+UseShenandoahGC",
				"-Xmx64m", "-Xlog:gc*:file=" + log, "-cp", Path.of(ThreeSystemGCs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				ThreeSystemGCs.class.getName()).inheritIO().start();
		// The child JVM must exit with 0 before its log is read.
		assertEquals(0, java.waitFor());
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			app.get("/gc-index.jsp");
			app.postMultipart("/diamondGCUpload", Map.of(), "file", "shenandoah.log", Files.readAllBytes(log));
			assertTrue(app.postForm("/diamond-gc-process", Map.of()).headers().firstValue("Location").orElse("").endsWith("/diamondgc-report.jsp"));
			String page = app.get("/diamondgc-report.jsp").body();
			// The three System.gc() calls must give a total GC count of 3 in the report.
			assertTrue(page.contains("File: shenandoah.log") && page.contains("<th>Total GC count</th><td>3</td>"), page);

			// a JDK 17 log (-Xmx16m) whose two cycles end with "Concurrent cleanup ...->0M(16M)"
			try (InputStream in = GCWebFlowTest.class.getResourceAsStream("/gc/shenandoah-jdk17.log")) {
				app.postMultipart("/diamondGCUpload", Map.of(), "file", "shenandoah-jdk17.log", in.readAllBytes());
			}
			// A second upload in the same session replaces the one being processed, so the page
			// below shows the JDK 17 log.
			assertTrue(app.postForm("/diamond-gc-process", Map.of()).headers().firstValue("Location").orElse("").endsWith("/diamondgc-report.jsp"));
			page = app.get("/diamondgc-report.jsp").body();
			assertTrue(page.contains("File: shenandoah-jdk17.log") && page.contains("<th>Total GC count</th><td>2</td>"), page);
		}
	}

	@Test
	void hsErrFileUploadedAsAGCLogShowsItsCrashReason() throws Exception {
		// The hs_err file goes through the same GC upload, and the upload response itself shows
		// the crash summary.
		try (TestWebApp app = new TestWebApp(uploadDir); InputStream in = GCWebFlowTest.class.getResourceAsStream("/hserrpid/hs_err_pid4242.log")) {
			app.get("/gc-index.jsp");
			String page = app.postMultipart("/diamondGCUpload", Map.of(), "file", "hs_err_pid4242.log", in.readAllBytes()).body();
			assertTrue(page.contains("JRE: 8.0_292-b10") && page.contains("Problematic frame: [libnative.so+0x1a2b]")
					&& page.contains("<li>It looks application crashed in native code. Try to debug the native code [libnative.so+0x1a2b]  crash_here+0x10</li>"), page);
		}
	}

	@Test
	void graphImagesAreServedFromTheGraphsFolderOnly() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.createDirectories(uploadDir.resolve("graphs"));
		Files.write(uploadDir.resolve("graphs").resolve("heap_usage_after_gc-1.png"), png);
		// This file sits outside the graphs folder but holds the same bytes, so serving it would
		// pass the byte check.
		Files.write(uploadDir.resolve("secret.png"), png);
		GraphImageServlet servlet = new GraphImageServlet();
		servlet.init(new MockServletConfig(new MockServletContext()));

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/graph-image");
		request.setParameter("p", "heap_usage_after_gc-1.png");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		assertEquals("image/png", response.getContentType());
		assertArrayEquals(png, response.getContentAsByteArray());

		MockHttpServletRequest escape = new MockHttpServletRequest("GET", "/graph-image");
		// A parent-directory path must not reach the file outside graphs. The response stays empty
		// and an error goes on the session.
		escape.setParameter("p", "../secret.png");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		servlet.doGet(escape, refused);
		assertEquals(0, refused.getContentAsByteArray().length);
		assertEquals("Sorry! Graph image doesn't exist in", escape.getSession().getAttribute("error"));
	}
}
