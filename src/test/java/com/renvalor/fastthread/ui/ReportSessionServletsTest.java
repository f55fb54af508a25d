package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.CodecUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Thread details, transitive blocks and search on the session a report's share link opened
 * (two dumps: "holder" blocks "waiter" in both).
 */
class ReportSessionServletsTest {

	@TempDir
	Path uploadDir;

	private String previousUploadDir;
	private MockHttpSession session;

	@BeforeEach
	void openReport() throws Exception {
		previousUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		Path dump = uploadDir.resolve("--hotspot-two-dumps.txt--1-2-3-x");
		Files.copy(Path.of("src/test/resources/fastthread/hotspot-two-dumps.txt"), dump);
		session = new MockHttpSession();
		MockHttpServletRequest request = request("/my-thread-url-generator");
		request.setParameter("1LineFilePath", CodecUtil.base64Encode(dump.toString()));
		new MyThreadURLGeneratorServlet().doGet(request, new MockHttpServletResponse());
	}

	@AfterEach
	void restoreUploadDir() {
		if (previousUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", previousUploadDir);
		}
	}

	private MockHttpServletRequest request(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setSession(session);
		return request;
	}

	@Test
	void showsAThreadOfTheReportByItsLinkId() throws Exception {
		MockHttpServletRequest request = request("/thread-details");
		request.setParameter("dumpId", "2");
		request.setParameter("tId", CodecUtil.base64Encode("0x1ed5"));
		MockHttpServletResponse response = new MockHttpServletResponse();

		new ThreadDetailsServlet().doGet(request, response);

		assertEquals("waiter", new JSONObject(response.getContentAsString()).getString("name"));
	}

	@Test
	void showsTheTreeOfTheThreadsABlockerBlocks() throws Exception {
		MockHttpServletRequest request = request("/transitive-blocks");
		request.setParameter("dumpId", "1");
		request.setParameter("nId", "1");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new TransitiveBlocksServlet().doGet(request, response);

		String json = response.getContentAsString();
		assertTrue(json.startsWith("{ \"name\": \"holder\""), json);
		assertTrue(json.contains("\"name\": \"waiter\""), json);
	}

	@Test
	void searchesTheComparedDumps() throws Exception {
		MockHttpServletRequest request = request("/thread-search");
		request.setParameter("search", "waiter");
		request.setParameter("fields", "NAME");
		request.setParameter("totalShowMoreClick", "x");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new ThreadSearchServlet().doPost(request, response);

		JSONObject result = new JSONObject(response.getContentAsString());
		assertEquals(2, result.getInt("count"));
		assertTrue(result.getString("panels").contains("Dump 2: <b><mark>waiter</mark></b>"), result.getString("panels"));
		assertEquals("false", result.getString("isSessionExpired"));
	}
}
