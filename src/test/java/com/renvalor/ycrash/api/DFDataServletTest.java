/*
 * Calls the servlet's analyze step directly with df -h output and parses its answer as a JSON
 * array of file systems.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.YCTestData;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * /df-data: posted df output → JSON of the file systems (the step after the API key check).
 */
class DFDataServletTest {

	@Test
	void answersFileSystemsOfDfH() throws Exception {
		Object answer = new DFDataServlet().analyze(null, "df.txt", YCTestData.lines("df-h.txt"), new MockHttpServletRequest(), null, "localhost", null, "top", false);
		JSONArray fileSystems = new JSONArray(answer.toString());
		assertEquals(4, fileSystems.length());
		assertEquals("/dev/vda", fileSystems.getJSONObject(2).getString("fileSystem"));
		// used carries the use percentage as an integer: 23 for /dev/vda, from its 23% column.
		assertEquals(23, fileSystems.getJSONObject(2).getInt("used"));
	}
}
