/*
 * Calls CalendarIncidentBuilder's static create and createHDDetails with mock requests. It then
 * checks the folder that create returns and the files written into it. setUp points uploadDir at a
 * temporary folder. tearDown also clears dashboardInstance, which the second test sets to enable
 * standalone uploads.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Heap dump uploads filed as calendar incidents: the agent's upload goes to the incident it names;
 * a standalone upload in an incident deployment gets an incident of its own with its report.
 */
class CalendarIncidentBuilderTest {

	@TempDir
	Path uploadDir;

	@BeforeEach
	void setUp() {
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("uploadDir");
		System.clearProperty("dashboardInstance");
	}

	@Test
	void agentUploadGoesToTheIncidentItNames() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver-heap");
		request.setParameter("apiKey", "acme@key");
		request.setParameter("de", "web01");
		request.setParameter("ts", "2024-05-14T10-20-30");

		// With de and ts given, create returns the folder they name, with yc as the app because
		// the request has none. It also stores a child request carrying the same de under the
		// childRequest attribute.
		StringBuilder dir = CalendarIncidentBuilder.create(request, new MockHttpServletResponse(), "api upload");

		Path incident = uploadDir.resolve("ycrash/acme/2024/05/14/web01/yc/10-20-30");
		assertEquals(incident.toString(), dir.toString());
		assertEquals("web01", ((HttpServletRequest) request.getAttribute("childRequest")).getParameter("de"));
		// For an incident the agent named, createHDDetails leaves hd-api-response.json unwritten.
		CalendarIncidentBuilder.createHDDetails(null, "{\"problems\":[]}", request, new MockHttpServletResponse());
		assertFalse(Files.exists(incident.resolve("hd-api-response.json")), "the heap receiver stores the report itself");
	}

	@Test
	void standaloneUploadGetsItsOwnIncidentOnlyInAYCrashDeployment() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyze-hd-api");
		request.setParameter("apiKey", "acme@key");
		request.setParameter("app", "shop");
		request.setRemoteHost("build7");
		// Without de or ts, and without dashboardInstance, create returns null and files nothing.
		assertNull(CalendarIncidentBuilder.create(request, new MockHttpServletResponse(), "api upload"));

		System.setProperty("dashboardInstance", "true");
		// With dashboardInstance set, create files a new incident under the organisation. It
		// records the remote host and the app in metadata.txt and the given tag in notes.txt.
		Path dir = Path.of(CalendarIncidentBuilder.create(request, new MockHttpServletResponse(), "api upload").toString());
		assertTrue(dir.startsWith(uploadDir.resolve("ycrash/acme")), dir.toString());
		assertEquals(Arrays.asList("hostName=build7", "appName=shop"), Files.readAllLines(dir.resolve("metadata.txt")));
		assertEquals(Arrays.asList("tags=api upload"), Files.readAllLines(dir.resolve("notes.txt")));

		String json = "{\"problems\":[{\"level\":\"SEVERE\",\"message\":\"leak\"}]}";
		// Given the same request, createHDDetails finds that incident, stores the JSON as
		// hd-api-response.json and appends heapError=1 to notes.txt.
		CalendarIncidentBuilder.createHDDetails(null, json, request, new MockHttpServletResponse());
		assertEquals(json, Files.readString(dir.resolve("hd-api-response.json")).trim());
		assertEquals(Arrays.asList("tags=api upload", "heapError=1"), Files.readAllLines(dir.resolve("notes.txt")));
	}
}
