package com.renvalor.diamondgc.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3StandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * POST a GC log to /analyzeGC: GCAPIServlet.analyze as BaseAPIServlet calls it once the API key
 * is accepted. classic-parallel.log holds 5 GCs (3 young, 2 full) pausing 11.7256, 24.11, 8, 90
 * and 120 ms, 253.8366 ms in all, over 5.442 s from its first to its last timestamp.
 */
class GCAPIServletTest {

	/** The bucket the storage configuration names. */
	private static final String S3_BUCKET = "gceasydumps";

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	@BeforeAll
	static void headless() {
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

	static List<String> lines(String name) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(GCAPIServletTest.class.getResourceAsStream("/gc/" + name), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	private Object analyze(MockHttpServletRequest request, List<String> lines, AcceptType acceptType) throws Exception {
		String filePath = uploadDir.resolve("shared").resolve("--gc.log--1-2-3").toString();
		return new GCAPIServlet().analyze(filePath, "gc.log", lines, request, new AuthData(Boolean.FALSE), "127.0.0.1", acceptType,
				GCAPIServlet.GC_XML_ROOT_ELEMENT, false);
	}

	@Test
	void jsonAnswerCarriesTheKPIsHeapSizesAndLinks() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");

		GCEasyJSONResponse response = new Gson().fromJson((String) analyze(request, lines("classic-parallel.log"), AcceptType.JSON),
				GCEasyJSONResponse.class);

		assertTrue(response.getIsSuccess());
		// 100 - 100 * 253.8366 / 5442
		assertEquals(95.336f, response.getGcKPI().getThroughputPercentage(), 0.001f);
		assertEquals(50.767f, response.getGcKPI().getAveragePauseTime(), 0.001f);
		assertEquals(120f, response.getGcKPI().getMaxPauseTime(), 0.001f);
		assertEquals("245.5 mb", response.getJvmHeapSize().getTotal().getAllocatedSize());
		assertEquals("75.81 mb", response.getJvmHeapSize().getTotal().getPeakSize());
		assertEquals("171 mb", response.getJvmHeapSize().getOldGen().getAllocatedSize());
		assertEquals(5, response.getGcStatistics().getTotalGCCount());
		assertEquals(2, response.getGcStatistics().getFullGCCount());
		assertNull(response.getProblem());
		String p = CodecUtil.base64Encode(uploadDir.resolve("shared").resolve("--gc.log--1-2-3").toString());
		assertEquals("http://localhost/my-gc-report.jsp?p=" + p + "&channel=API", response.getWebReport());
		assertEquals("http://localhost/my-gc-report.jsp?p=" + p + "&channel=API&isPrinterFriendly=true", response.getPdfReport());
	}

	@Test
	void xmlAnswerReportsPausesOverTheConfiguredLimit() throws Exception {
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
		request.setParameter(TimeFilterInputParser.LAST_TIME, "two hours");
		BaseJSONResponse filterError = new Gson().fromJson((String) analyze(request, lines("classic-parallel.log"), AcceptType.JSON),
				BaseJSONResponse.class);
		assertFalse(filterError.getIsSuccess());
		assertEquals("Failed to filter GC Logs", filterError.getFault().getReason());

		BaseJSONResponse parseError = new Gson().fromJson(
				(String) analyze(new MockHttpServletRequest(), Arrays.asList("hello", "world"), AcceptType.JSON), BaseJSONResponse.class);
		assertEquals(GCAPIServlet.LOG_PARSING_FAILED, parseError.getFault().getReason());

		String oneLine = String.join(" ", lines("classic-parallel.log"));
		BaseJSONResponse noLineBreaks = new Gson().fromJson((String) analyze(new MockHttpServletRequest(), List.of(oneLine), AcceptType.JSON),
				BaseJSONResponse.class);
		assertTrue(noLineBreaks.getFault().getDetails().contains("--data-binary"), noLineBreaks.getFault().getDetails());
	}

	@Test
	void graphsAreRenderedToPngImagesInStorage() throws Exception {
		S3StandIn s3 = new S3StandIn(uploadDir, S3_BUCKET, GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET);
		try {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
			request.setParameter("graphs", "true");
			GCEasyJSONResponse response = new Gson().fromJson((String) analyze(request, lines("classic-parallel.log"), AcceptType.JSON),
					GCEasyJSONResponse.class);

			String heapAfter = response.getGraphs().getHeapAfterGCGraph();
			assertTrue(heapAfter.startsWith(GraphAPIJFreeChartResponseBuilder.GRAPAH_IMG_S3_DOMAIN + "shared/"), heapAfter);
			assertTrue(heapAfter.endsWith(".png"), heapAfter);
			assertNotNull(response.getGraphs().getGcPauseDurationGCGraph());
			String key = GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET + "/" + heapAfter.substring(GraphAPIJFreeChartResponseBuilder.GRAPAH_IMG_S3_DOMAIN.length());
			byte[] image = s3.objects.get(key);
			assertNotNull(image, s3.objects.keySet().toString());
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(image, 4));
		} finally {
			s3.stop();
		}
	}
}
