package com.renvalor.ycrash.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.api.m3.M3MetricsWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The M3 landing page: the GC throughput the fin decisions wrote per JVM, averaged per app.
 */
class M3LandingPageHTMLBuilderTest {

	@TempDir
	Path uploadDir;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		Files.createDirectories(uploadDir.resolve("ycrash/acme"));
		LCFilter.setHostPort("127.0.0.1-8080");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("uploadDir");
		LCFilter.setHostPort(null);
	}

	private static void writeGC(String de, String pid, float throughput) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/m3-fin");
		request.setParameter("ou", "acme");
		request.setParameter("de", de);
		request.setParameter("ts", "2024-05-14T10-00-00");
		GCEasyJSONResponse gcResponse = new Gson().fromJson("{\"gcKPI\":{\"throughputPercentage\":" + throughput
				+ ",\"averagePauseTime\":12.5},\"gcStatistics\":{\"avgAllocationRate\":\"1.5 mb/sec\"}}", GCEasyJSONResponse.class);
		M3MetricsWriter.writeGCMetrics(request, gcResponse, pid, "shop");
	}

	@Test
	void appThroughputIsTheAverageOfItsJVMs() throws Exception {
		writeGC("web01", "1234", 98f);
		writeGC("web02", "5678", 96f);
		assertEquals(Arrays.asList("Date:2024-05-14", "10-00-00=1.5 mb/sec"),
				Files.readAllLines(uploadDir.resolve("ycrash-m3/acme/2024/05/127.0.0.1-8080-web01-shop-1234-m3-gc-creationRate.txt")));

		Map<String, List<String>> byApp = M3MetricsReader.getThroughPutByApp(null, "2024-05-14", "2024-05-14");
		assertEquals(Collections.singleton("shop"), byApp.keySet());
		assertEquals(2, byApp.get("shop").size());

		String json = M3LandingPageHTMLBuilder.buildTPJSON(null, byApp.get("shop"), "2024-05-14T09-00-00", "2024-05-14T11-00-00");
		assertTrue(json.startsWith("{y:97.0,x: "), json);
		assertEquals("", M3LandingPageHTMLBuilder.buildTPJSON(null, byApp.get("shop"), "2024-05-14T11-00-00", "2024-05-14T12-00-00"));

		String html = M3LandingPageHTMLBuilder.buildM3AppHTMLDivs(Collections.singletonMap("shop", Arrays.asList(json)));
		assertTrue(html.contains("<a href=\"yc-dashboard-m3-app.jsp?app=shop\" class=\"appName\">shop</a> GC Throughput"), html);
	}
}
