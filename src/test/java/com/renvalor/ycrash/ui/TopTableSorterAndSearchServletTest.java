/*
 * Writes the top.txt and ps.txt samples into a local incident folder under a temporary uploadDir.
 * It then calls TopTableSorterAndSearchServlet.doGet directly and parses the JSON answer: pids,
 * the pagination HTML and the topTable rows. The second call reuses the same request with
 * searchText added, so the order, page and limit still apply to the search.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /top-data on an incident stored on local disk (called behind the licence guard).
 */
class TopTableSorterAndSearchServletTest {

	@TempDir
	Path uploadDir;

	@AfterEach
	void clear() {
		// incidentRequest sets the property, and this clears it after every test, whatever value
		// it had before.
		System.clearProperty("uploadDir");
	}

	private MockHttpServletRequest incidentRequest() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/top-data");
		request.setParameter("ou", "acme");
		request.setParameter("de", "host1");
		request.setParameter("app", "yc");
		request.setParameter("ts", "2024-12-14T23-25-13");
		StoreMan storeMan = StoreMan.getInstance(request);
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		// The file names come from YCrashDataType, so they match the names the servlet reads.
		storeMan.create(dir + YCrashDataType.TOP.fileName(), YCTestData.lines("top.txt"));
		storeMan.create(dir + YCrashDataType.PS.fileName(), YCTestData.lines("ps.txt"));
		return request;
	}

	@Test
	void sortsSearchesAndPagesTheProcessTable() throws Exception {
		MockHttpServletRequest request = incidentRequest();
		request.setParameter("orderType", "CPU_ASCENDING");
		request.setParameter("page", "1");
		request.setParameter("limit", "2");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Calling doGet directly bypasses the filters in front of the servlet.
		new TopTableSorterAndSearchServlet().doGet(request, response);

		JSONObject answer = new JSONObject(response.getContentAsString());
		assertEquals("5115,5011", answer.get("pids").toString());              // 64.9 and 69.25 % CPU
		// Five rows at 2 a page make 3 pages, each linked by one loadTable( call.
		assertEquals(3, answer.getString("pagination").split("loadTable\\(").length - 1); // 5 rows, 2 a page

		request.setParameter("searchText", "/tmp/b");                          // the command of 4985 from ps
		response = new MockHttpServletResponse();
		new TopTableSorterAndSearchServlet().doGet(request, response);
		answer = new JSONObject(response.getContentAsString());
		assertEquals("4985", answer.get("pids").toString());
		// A single match fits on one page, so no pagination is rendered.
		assertEquals("", answer.getString("pagination"));
		// The match comes from the ps command line, which the row shows in full.
		assertTrue(answer.getString("topTable").contains("/usr/lib/jvm/java-17/bin/javac -d /tmp/b"));
	}
}
