/*
 * Builds a small upload tree for the OU acme in a temporary directory named by the uploadDir
 * system property: three incidents, two attendance registries and a stored API key. Over it the
 * tests drive the search and hosts APIs, the dashboard calendar, the CSV export and the incident
 * tracker. Each incident lives in a year/month/day/host/app/time folder whose metadata.txt names
 * the host and app and whose optional notes.txt holds tags. The API servlets take JSON bodies,
 * with the API key as a parameter, and answer JSON.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.ui.RecentIncidentsExportSummaryServlet;
import com.renvalor.ycrash.util.IncidentTracker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Stored incidents of one OU searched and listed: the search and hosts APIs, the dashboard
 * calendar, the recent-incidents export and the incident count.
 */
class IncidentSearchAndDashboardTest {

	/**
	 * This is the relative report URL of the web01 shop incident; its time folder 10-20-30 becomes
	 * the ts value after a T.
	 */
	private static final String SHOP = "yc-report.jsp?ou=acme&de=web01&app=shop&ts=2024-05-14T10-20-30";

	@TempDir
	Path uploadDir;

	private String apiKey;

	@BeforeEach
	void setUp() throws Exception {
		// The code under test finds its files through this property, so it is set for each test
		// and cleared in tearDown.
		System.setProperty("uploadDir", uploadDir.toString());
		incident("2024/05/14/web01/shop/10-20-30", "web01", "shop", "checkout,slow");
		incident("2024/05/15/db01/billing/08-00-00", "db01", "billing", null);
		incident("2024/06/01/web02/shop/09-00-00", "web02", "shop", null);
		// The registries list the hosts seen on a day: web01 on the 14th, db01 and web01 on the
		// 15th, and none in June.
		Files.write(uploadDir.resolve("ycrash/acme/2024/05/14/14-attendance-registry.txt"), Arrays.asList("web01"));
		Files.write(uploadDir.resolve("ycrash/acme/2024/05/15/15-attendance-registry.txt"), Arrays.asList("db01", "web01"));
		apiKey = "search-" + UUID.randomUUID();
		// Stores the key in the API access table so the servlets accept it; the key is random so
		// that runs do not collide.
		new APIAccessDAO().insert(8, apiKey, 1000, 30, "127.0.0.1");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("uploadDir");
	}

	private void incident(String path, String host, String app, String tags) throws Exception {
		Path dir = Files.createDirectories(uploadDir.resolve("ycrash/acme").resolve(path));
		Files.write(dir.resolve("metadata.txt"), Arrays.asList("hostName=" + host, "appName=" + app));
		if (tags != null) {
			Files.write(dir.resolve("notes.txt"), Arrays.asList("tags=" + tags));
		}
	}

	private JSONObject post(BaseAPIServlet servlet, String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
		request.setParameter("apiKey", apiKey);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void searchAPIFindsIncidentsByKeywordInTheRange() throws Exception {
		JSONObject answer = post(new YCSearchAPIServlet(),
				"{\"search\":{\"startTimestamp\":\"2024-05-01\",\"endTimestamp\":\"2024-05-31\",\"searchKeywords\":\"CHECKOUT\"}}");
		assertEquals(1, answer.getInt("totalIncidentsCount"));
		JSONObject shop = answer.getJSONArray("searchResults").getJSONObject(0);
		assertEquals("shop", shop.getString("appName"));
		assertEquals("http://localhost/" + SHOP, shop.getJSONArray("incidents").getString(0));

		answer = post(new YCSearchAPIServlet(),
				"{\"search\":{\"startTimestamp\":\"2024-05-01T00:00:00\",\"endTimestamp\":\"2024-06-30\",\"searchKeywords\":\"\"}}");
		assertEquals(3, answer.getInt("totalIncidentsCount"));
		assertEquals(2, answer.getJSONArray("searchResults").length());

		answer = post(new YCSearchAPIServlet(),
				"{\"search\":{\"startTimestamp\":\"2024-07-01\",\"endTimestamp\":\"2024-07-31\",\"searchKeywords\":\"\"}}");
		// With nothing in range, the results field is a message string instead of an array.
		assertEquals("No Incidents Found!", answer.getString("searchResults"));

		answer = post(new YCSearchAPIServlet(),
				"{\"search\":{\"startTimestamp\":\"14/05/2024\",\"endTimestamp\":\"2024-07-31\",\"searchKeywords\":\"\"}}");
		// A day-first date is refused with a message in the JSON answer.
		assertTrue(answer.toString().contains("Unsupported start date format"), answer.toString());
	}

	@Test
	void hostsAPIListsTheDevicesOfTheAttendanceRegistries() throws Exception {
		JSONObject answer = post(new YCHostsAPIServlet(), "{\"hosts\":{\"startDate\":\"2024-05-01\",\"endDate\":\"2024-05-31\"}}");
		JSONArray hosts = answer.getJSONObject("hostsResult").getJSONArray("hosts");
		// The hosts are compared as sets, so neither their order nor a repeat of web01, listed in
		// both registries, affects the check.
		assertEquals(new HashSet<>(Arrays.asList("web01", "db01")), new HashSet<>(hosts.toList()));

		answer = post(new YCHostsAPIServlet(), "{\"hosts\":{\"startDate\":\"2024-06-01\",\"endDate\":\"2024-06-30\"}}");
		// June has an incident but no registry, so no hosts are found.
		assertEquals("No Hosts Found!", answer.getString("hostsResult"));
	}

	@Test
	void calendarHoldsTheMonthsIncidentsNewestFirst() {
		Map<String, List<Incident>> calendar = DashboardCalendarBuilder.process(null, "acme", new YearMonth(2024, 5), "", "calendar");
		assertEquals(1, calendar.size());
		List<Incident> may = calendar.get("2024-05");
		// May holds the billing incident of the 15th before the shop incident of the 14th, newest
		// first, and the June web02 incident is left out.
		assertEquals(Arrays.asList("billing", "shop"), Arrays.asList(may.get(0).appName(), may.get(1).appName()));
		assertEquals(SHOP, may.get(1).getIncidentURL());

		// The fourth argument filters by host, so db01 keeps only billing; April has no folders,
		// so the map is empty.
		assertEquals(1, DashboardCalendarBuilder.process(null, "acme", new YearMonth(2024, 5), "db01", "calendar").get("2024-05").size());
		assertTrue(DashboardCalendarBuilder.process(null, "acme", new YearMonth(2024, 4), "", "calendar").isEmpty());
	}

	@Test
	void recentIncidentsExportAsCsvGroupedByApp() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/yc-recent-export-summary");
		request.setParameter("startTimestamp", "2024-05-01");
		request.setParameter("endTimestamp", "2024-06-30");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new RecentIncidentsExportSummaryServlet().doGet(request, response);

		assertEquals("text/csv;charset=UTF-8", response.getContentType());
		// After the header, rows are sorted by app name and then newest first within an app, each
		// giving app, host, timestamp and report URL.
		assertEquals(Arrays.asList(RecentIncidentsExportSummaryServlet.HEADER,
				"billing,db01,2024-05-15T08-00-00,http://localhost/yc-report.jsp?ou=acme&de=db01&app=billing&ts=2024-05-15T08-00-00",
				"shop,web02,2024-06-01T09-00-00,http://localhost/yc-report.jsp?ou=acme&de=web02&app=shop&ts=2024-06-01T09-00-00",
				"shop,web01,2024-05-14T10-20-30,http://localhost/" + SHOP),
				Arrays.asList(response.getContentAsString().split("\\R")));

		request.setParameter("endTimestamp", "June");
		response = new MockHttpServletResponse();
		new RecentIncidentsExportSummaryServlet().doGet(request, response);
		// An end date that cannot be parsed is answered with 400 instead of a CSV.
		assertEquals(400, response.getStatus());
	}

	@Test
	void incidentCountIsRebuiltFromTheCalendarThenCounted() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-fin");
		request.setParameter("ou", "acme");
		request.setParameter("de", "web01");
		request.setParameter("ts", "2024-05-20T10-00-00");
		Path tracker = uploadDir.resolve("ycrash/acme/2024/05/incident-tracker.txt");

		// The first call has no tracker file and builds the count from the calendar, giving 3; the
		// second call counts on to 4, which the file then holds as IC=4 in Base64.
		assertEquals(3, IncidentTracker.getIC(request));
		assertEquals(4, IncidentTracker.getIC(request));
		assertEquals("IC=4", CodecUtil.base64Decode(Files.readAllLines(tracker).get(0)));
	}
}
