package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3StandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The GC web workflow as web.xml joins it, behind the licence guard: upload (/diamondGCUpload) →
 * gc-easy-progress.jsp → /diamond-gc-process → diamondgc-report.jsp, then the share link with a
 * time filter, the GC duration groups, the JSON export, the report list, the graph images and the
 * S3 upload path. classic-parallel.log: 5 GCs pausing 11.7256, 24.11, 8, 90 and 120 ms.
 */
class GCWebFlowTest {

	/** The bucket the storage configuration names. */
	private static final String S3_BUCKET = "gceasydumps";

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	private final int userId = 900000 + ThreadLocalRandom.current().nextInt(99999);

	/** The container writes an upload where the servlet says; MockPart does not. */
	static class UploadedPart extends MockPart {
		UploadedPart(String name, String filename, byte[] content) {
			super(name, filename, content);
		}

		@Override
		public void write(String fileName) throws IOException {
			Files.write(Path.of(fileName), getInputStream().readAllBytes());
		}
	}

	@BeforeEach
	void setUploadDir() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void cleanUp() throws Exception {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM gc_report WHERE user_id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	private static byte[] log() throws IOException {
		try (InputStream in = GCWebFlowTest.class.getResourceAsStream("/gc/classic-parallel.log")) {
			return in.readAllBytes();
		}
	}

	private static MockHttpServletRequest request(MockHttpSession session, String method, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, path);
		request.setSession(session);
		return request;
	}

	private static GCAnalysisResult result(MockHttpSession session) {
		return (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
	}

	@Test
	void uploadProgressReportAndTheReportsFollowUps() throws Exception {
		MockHttpSession session = new MockHttpSession();
		User user = new User();
		user.setUserId(userId);
		session.setAttribute("user", user);

		// upload: the log is stored (archived) and the browser goes to the progress page
		DiamondGCUploadServlet upload = new DiamondGCUploadServlet();
		upload.init(new MockServletConfig(new MockServletContext()));
		MockHttpServletRequest uploadRequest = request(session, "POST", "/diamondGCUpload");
		uploadRequest.setContentType("multipart/form-data");
		uploadRequest.addPart(new UploadedPart("file", "gc.log", log()));
		MockHttpServletResponse uploadResponse = new MockHttpServletResponse();
		upload.doPost(uploadRequest, uploadResponse);
		assertEquals("/gc-easy-progress.jsp", uploadResponse.getForwardedUrl());
		String filePath = (String) session.getAttribute(DiamondGCUploadServlet.FILE_PATH);
		assertTrue(filePath.startsWith(uploadDir.toString()) && Files.exists(Path.of(filePath)), filePath);
		assertEquals("gc.log", session.getAttribute(DiamondGCUploadServlet.ORIGINAL_FILE_NAME));

		// progress page posts to the process servlet: analysis in the session, report row, report page
		MockHttpServletResponse processResponse = new MockHttpServletResponse();
		new DiamondGCProcessServlet().doPost(request(session, "POST", "/diamond-gc-process"), processResponse);
		assertEquals("/diamondgc-report.jsp", processResponse.getRedirectedUrl());
		assertNull(session.getAttribute(DiamondGCUploadServlet.GC_LINES));
		GCAnalysisResult shown = result(session);
		assertEquals(5, shown.getGcLog().getGcEvents().size());
		assertEquals("gc.log", shown.getOriginalFileName());
		List<GCReport> reports = new GCReportDAO().selectAllReportsByTypeActive(userId, ReportType.WEB);
		assertEquals(1, reports.size());
		assertEquals(ReportStatus.GOOD, reports.get(0).getStatus());
		assertEquals(95.336f, reports.get(0).getThroughput(), 0.001f);
		assertEquals(50.767f, reports.get(0).getAvgPauseTime(), 0.001f);
		assertEquals(120f, reports.get(0).getMaxPauseTime(), 0.001f);

		String page = new HTMLGCReporter().generate(shown, request(session, "GET", "/diamondgc-report.jsp"));
		assertTrue(page.contains("File: gc.log") && page.contains("95.336%"), page);
		String p = CodecUtil.base64Encode(filePath);
		assertTrue(page.contains("my-gc-report.jsp?p=" + p), page);

		// the share link, re-run on the last 2 seconds only: just the Full GC at 5.000 s
		MockHttpServletRequest shareRequest = request(new MockHttpSession(), "GET", "/my-gc-report");
		shareRequest.setParameter("p", p);
		shareRequest.setParameter(TimeFilterInputParser.LAST_TIME, "2 sec");
		MockHttpServletResponse shareResponse = new MockHttpServletResponse();
		new MyGCReportServlet().doGet(shareRequest, shareResponse);
		assertEquals("/diamondgc-report.jsp", shareResponse.getRedirectedUrl());
		assertEquals(1, result((MockHttpSession) shareRequest.getSession()).getGcLog().getGcEvents().size());
		assertEquals(1, new GCReportDAO().selectAllReportsByTypeActive(userId, ReportType.WEB).size());

		// GC durations regrouped by 50 ms; the report shown stays in the session
		MockHttpServletRequest durationRequest = request(session, "GET", "/gc-duration-compute");
		durationRequest.setParameter("p", p);
		durationRequest.setParameter("i", "50");
		durationRequest.setParameter("tu", "ms");
		MockHttpServletResponse durationResponse = new MockHttpServletResponse();
		new GCDurationComputeServlet().doGet(durationRequest, durationResponse);
		JSONArray groups = new JSONArray(new JSONObject(durationResponse.getContentAsString()).getString("graphContents"));
		assertEquals(3, groups.length());
		assertEquals("0 - 50", groups.getJSONObject(0).getString("label"));
		assertEquals(3, groups.getJSONObject(0).getInt("y"));
		assertEquals("100 - 150", groups.getJSONObject(2).getString("label"));
		assertEquals(1, groups.getJSONObject(2).getInt("y"));
		assertSame(shown, result(session));

		MockHttpServletRequest badInterval = request(session, "GET", "/gc-duration-compute");
		badInterval.setParameter("i", "-1");
		badInterval.setParameter("tu", "ms");
		MockHttpServletResponse badIntervalResponse = new MockHttpServletResponse();
		new GCDurationComputeServlet().doGet(badInterval, badIntervalResponse);
		assertEquals("-1" + GCDurationComputeServlet.INTERVAL_INVALID, badIntervalResponse.getContentAsString());

		// JSON export of the events
		MockHttpServletRequest exportRequest = request(session, "GET", "/data-exporter");
		exportRequest.setParameter("d", "GC_DURATION");
		MockHttpServletResponse exportResponse = new MockHttpServletResponse();
		new DataExporterServlet().doGet(exportRequest, exportResponse);
		JSONArray events = new JSONObject(exportResponse.getContentAsString()).getJSONArray("gcEvents");
		assertEquals(5, events.length());
		JSONObject first = events.getJSONObject(0);
		assertEquals("2018-08-01T10:00:00.558+0000", first.getString("timeStamp"));
		assertEquals("64.0 mb", first.getString("heapSizeBeforeGC"));
		assertEquals("YOUNG", first.getString("gcType"));
		assertEquals(0.12, events.getJSONObject(4).getDouble("pauseDurationInSecs"), 1e-6);

		// the report list page
		MockHttpServletRequest listRequest = request(session, "GET", "/gc-user-report");
		listRequest.setParameter("report_type", "web");
		MockHttpServletResponse listResponse = new MockHttpServletResponse();
		GCUserReportServlet list = new GCUserReportServlet();
		list.init(new MockServletConfig(new MockServletContext()));
		list.doGet(listRequest, listResponse);
		assertEquals("/gc-report.jsp", listResponse.getForwardedUrl());
		assertEquals("WEB", listRequest.getAttribute("report_type"));
	}

	@Test
	void graphImagesAreServedFromTheGraphsFolderOnly() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.createDirectories(uploadDir.resolve("graphs"));
		Files.write(uploadDir.resolve("graphs").resolve("heap_usage_after_gc-1.png"), png);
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
		escape.setParameter("p", "../secret.png");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		servlet.doGet(escape, refused);
		assertEquals(0, refused.getContentAsByteArray().length);
		assertEquals("Sorry! Graph image doesn't exist in", escape.getSession().getAttribute("error"));
	}

	@Test
	void logUploadedStraightToS3IsAnalysed() throws Exception {
		S3StandIn s3 = new S3StandIn(uploadDir, S3_BUCKET);
		try {
			String key = "shared/2024/3/7/--s3gc.log--9-5-7";
			s3.objects.put(S3_BUCKET + "/" + key, log());
			MockHttpSession session = new MockHttpSession();
			MockHttpServletRequest request = request(session, "POST", "/diamond-gc-s3-process");
			request.setParameter("key", key);
			MockHttpServletResponse response = new MockHttpServletResponse();

			new DiamondGCS3ProcessServlet().doPost(request, response);

			assertEquals("/diamondgc-report.jsp", response.getRedirectedUrl());
			assertEquals("s3gc.log", result(session).getOriginalFileName());
			assertEquals(5, result(session).getGcLog().getGcEvents().size());
		} finally {
			s3.stop();
		}
	}
}
