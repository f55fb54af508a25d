/*
 * Writes per-JVM GC metrics through M3MetricsWriter into a temporary uploadDir, reads them back
 * per app with M3MetricsReader, and checks that M3LandingPageHTMLBuilder averages them into chart
 * JSON and an app box. The second test runs the whole web app over HTTP instead: it posts a GC log
 * and a fin call for each of eleven JVMs, signs in, follows the app link from the dashboard and
 * runs the page's own paging script. setUp has to run before any write, because the written paths
 * come from the uploadDir system property and the metric file names from LCFilter's host-port.
 * Both values are JVM-wide, so tearDown clears them for the tests that follow.
 */
package com.renvalor.ycrash.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.api.m3.M3MetricsWriter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		// Every path written or read below resolves under this property, so it must be set before
		// the first writeGC call.
		System.setProperty("uploadDir", uploadDir.toString());
		Files.createDirectories(uploadDir.resolve("ycrash/acme"));
		LCFilter.setHostPort("127.0.0.1-8080");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("uploadDir");
		LCFilter.setHostPort(null);
	}

	/**
	 * Both JVMs share ou acme, app shop and the same ts, so each has exactly one point at 10-00-00
	 * on 2024-05-14 and their throughputs can be averaged.
	 */
	private static void writeGC(String de, String pid, float throughput) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/m3-fin");
		request.setParameter("ou", "acme");
		request.setParameter("de", de);
		request.setParameter("ts", "2024-05-14T10-00-00");
		// Only throughput, average pause and allocation rate are filled; the allocation rate
		// string is stored verbatim as the creationRate value, as the file check below shows.
		GCEasyJSONResponse gcResponse = new Gson().fromJson("{\"gcKPI\":{\"throughputPercentage\":" + throughput
				+ ",\"averagePauseTime\":12.5},\"gcStatistics\":{\"avgAllocationRate\":\"1.5 mb/sec\"}}", GCEasyJSONResponse.class);
		M3MetricsWriter.writeGCMetrics(request, gcResponse, pid, "shop");
	}

	@Test
	void appThroughputIsTheAverageOfItsJVMs() throws Exception {
		writeGC("web01", "1234", 98f);
		writeGC("web02", "5678", 96f);
		// The file sits in a month folder (2024/05); a "Date:" line opens the day and each later
		// line is time=value.
		assertEquals(Arrays.asList("Date:2024-05-14", "10-00-00=1.5 mb/sec"),
				Files.readAllLines(uploadDir.resolve("ycrash-m3/acme/2024/05/127.0.0.1-8080-web01-shop-1234-m3-gc-creationRate.txt")));

		// The same date at both ends selects that single day; the map is keyed by app, with one
		// entry per JVM that wrote to it.
		Map<String, List<String>> byApp = M3MetricsReader.getThroughPutByApp(null, "2024-05-14", "2024-05-14");
		assertEquals(Collections.singleton("shop"), byApp.keySet());
		assertEquals(2, byApp.get("shop").size());

		// The 09-00 to 11-00 window holds the 10-00-00 point, so the value is (98 + 96) / 2 =
		// 97.0; the 11-00 to 12-00 window holds no point and yields the empty string.
		String json = M3LandingPageHTMLBuilder.buildTPJSON(null, byApp.get("shop"), "2024-05-14T09-00-00", "2024-05-14T11-00-00");
		assertTrue(json.startsWith("{y:97.0,x: "), json);
		assertEquals("", M3LandingPageHTMLBuilder.buildTPJSON(null, byApp.get("shop"), "2024-05-14T11-00-00", "2024-05-14T12-00-00"));

		String html = M3LandingPageHTMLBuilder.buildM3AppHTMLDivs(Collections.singletonMap("shop", Arrays.asList(json)));
		assertTrue(html.contains("<a href=\"yc-dashboard-m3-app.jsp?app=shop\" class=\"appName\">shop</a> GC Throughput"), html);
	}

	@Test
	void eachAppBoxLinksToItsJVMsWithTheirGCMetrics() throws Exception {
		String key = "m3app-" + UUID.randomUUID();
		// The key must exist before the uploads, which present it as acme@key from 127.0.0.1.
		new APIAccessDAO().insert(7, key, 1000, 30, "127.0.0.1");
		String email = "m3app" + UUID.randomUUID() + "@acme.example";
		byte[] gcLog;
		try (InputStream in = getClass().getResourceAsStream("/gc/unified-g1-gc.log")) {
			gcLog = in.readAllBytes();
		}
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// eleven JVMs: ten on page 1, one on page 2
			for (int host = 1; host <= 11; host++) {
				// Hosts 1 and 2 get the pids that the assertions name; hosts 3 to 11 get 2003 to
				// 2011.
				String pid = host == 1 ? "1234" : host == 2 ? "5678" : String.valueOf(2000 + host);
				// %02d gives de values web01 to web11, and ts is the current time, so all eleven
				// uploads fall on today.
				String query = "?apiKey=acme@" + key + "&de=web" + String.format("%02d", host) + "&ts=" + BundleUploadServlet.getTimeStamp();
				// Per JVM the GC log goes first (dt=gc), then the fin call, whose empty body names
				// the pid and whose m3apptoken puts the JVM under app shop.
				app.post("/m3-receiver" + query + "&dt=gc&pid=" + pid, "text/plain", gcLog);
				app.post("/m3-fin" + query + "&pids=" + pid + "&m3apptoken=shop", "text/plain", new byte[0]);
			}
			app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
			String dashboard = app.get("/yc-dashboard-m3.jsp").body();
			// The href is taken from the dashboard rather than built by the test, so a change to
			// the link the page emits fails here.
			Matcher link = Pattern.compile("<a href=\"(yc-dashboard-m3-app\\.jsp\\?app=shop)\"").matcher(dashboard);
			assertTrue(link.find(), dashboard);

			String first = app.get("/" + link.group(1)).body();
			// Splitting on the chart id gives n + 1 parts for n charts, so this asserts that page
			// 1 holds exactly ten.
			assertEquals(10, first.split("id='ThroughPut").length - 1, first);
			// the page links, run as a browser runs them: "2" and ">>" open page 2, whose "<<" opens page 1
			assertEquals("yc-dashboard-m3-app.jsp?app=shop&page=2", click(first, "loadTable(2)"));
			assertEquals("yc-dashboard-m3-app.jsp?app=shop&page=2", click(first, "loadNextPage()"));
			String second = app.get("/" + click(first, "loadTable(2)")).body();
			assertEquals("yc-dashboard-m3-app.jsp?app=shop&page=1", click(second, "loadPrevPage()"));
			String page = first + second;
			assertTrue(page.contains("<div class=\"m3AppChart\" id='ThroughPut1234'>"), page);
			assertTrue(page.contains("<div class=\"m3AppChart\" id='ThroughPut5678'>"), page);
			assertTrue(page.contains("<div class=\"m3AppChart\" id='ThroughPut2011'>"), page);
			// Every JVM got the same log, so every chart shows the same 90.53 throughput.
			assertTrue(page.contains("web01-1234: GC throughput {y:90.53,x: new Date("), page);
			assertTrue(page.contains("web02-5678: GC throughput {y:90.53,x: new Date("), page);
		} finally {
			// The finally block deletes the signed-in user even when an assertion fails; the
			// random email keeps parallel or repeated runs from colliding on it.
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
				users.setString(1, email);
				users.execute();
			}
		}
	}

	/** Where the page's own script sends the browser when a link's onclick runs. */
	private static String click(String page, String onclick) throws Exception {
		// Checking that the onclick is present means a link the page no longer renders fails here
		// instead of running a call the script merely happens to define.
		assertTrue(page.contains("onclick=\"" + onclick + "\""), page);
		Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(page);
		assertTrue(script.find(), page);
		// The non-greedy DOTALL match takes the page's first script block across lines; declaring
		// location as a plain object makes the script's location.href assignment settable and
		// printable, and the test expects runScript to return what was printed.
		return TestWebApp.runScript("var location = {};" + script.group(1) + onclick + "; console.log(location.href);");
	}
}
