/*
 * Calls the servlet's doGet with a mock request and checks the JSON table it writes: its name,
 * three rows and two headlines.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /static-table answers its sample table as JSON (called behind the licence guard).
 */
class StaticTableServletTest {

	@Test
	void answersTheTableAsJson() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new StaticTableServlet().doGet(new MockHttpServletRequest("GET", "/static-table"), response);

		// The content type may carry a charset after the media type, so only its start is
		// compared.
		assertTrue(response.getContentType().startsWith("application/json"));
		JSONObject table = new JSONObject(response.getContentAsString());
		assertEquals("Students", table.getString("name"));
		assertEquals(3, table.getJSONArray("rows").length());
		assertEquals(2, table.getJSONArray("headlines").length());
	}
}
