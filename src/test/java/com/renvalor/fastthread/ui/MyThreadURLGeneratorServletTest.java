package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.CodecUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Opening a report by its share link, behind the licence guard: the dumps of the link are
 * analysed into the session under the names the report pages and servlets read.
 */
class MyThreadURLGeneratorServletTest {

	@TempDir
	Path uploadDir;

	private String previousUploadDir;

	@BeforeEach
	void setUploadDir() {
		previousUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void restoreUploadDir() {
		if (previousUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", previousUploadDir);
		}
	}

	private MockHttpServletRequest open(String oneLineFilePath) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/my-thread-url-generator");
		request.setSession(new MockHttpSession());
		String url = MyThreadURLGeneratorServlet.generateURL(oneLineFilePath);
		request.setParameter("1LineFilePath", url.substring(url.indexOf('=') + 1));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyThreadURLGeneratorServlet().doGet(request, response);
		request.setAttribute("forwardedUrl", response.getForwardedUrl());
		return request;
	}

	private String copy(String name) throws Exception {
		Path target = uploadDir.resolve("--" + name + "--10-2-3-x");
		Files.copy(Path.of("src/test/resources/fastthread", name), target);
		return target.toString();
	}

	@Test
	void putsOneDumpIntoTheSessionAndOpensItsReport() throws Exception {
		MockHttpServletRequest request = open(copy("hotspot-jstack.txt"));

		assertEquals("/ft-thread-report.jsp?dumpId=1", request.getAttribute("forwardedUrl"));
		AnalysisResult result = (AnalysisResult) request.getSession().getAttribute("fastThreadAnalysisResult1");
		assertNotNull(result.getHtmlContent());
		assertEquals("hotspot-jstack.txt", result.getThreadDump().getFileName());
		assertNull(request.getSession().getAttribute("ComparativeAnalysisResult"));
	}

	@Test
	void comparesTwoDumpsAndOpensThePageWithTheProblems() throws Exception {
		MockHttpServletRequest request = open(copy("hotspot-two-dumps.txt"));

		assertNotNull(request.getSession().getAttribute("fastThreadAnalysisResult1"));
		assertNotNull(request.getSession().getAttribute("fastThreadAnalysisResult2"));
		MultiDumpAnalysisResult mResult = (MultiDumpAnalysisResult) request.getSession().getAttribute("ComparativeAnalysisResult");
		assertEquals(2, mResult.getAnalysisResults().size());
		// the spinner kept running and the waiter stayed blocked in both dumps
		assertTrue(mResult.getComparativeHtmlContent().pc.getProblemCountMap().size() > 0);
		String page = (String) request.getAttribute("forwardedUrl");
		assertTrue(page.startsWith("/ft-thread-report"), page);
	}

	@Test
	void refusesAPathOutsideTheUploadFolder() throws Exception {
		MockHttpServletRequest request = open("/etc/hostname");

		assertEquals("/error.jsp", request.getAttribute("forwardedUrl"));
		assertEquals(MyThreadURLGeneratorServlet.INVALID_REQUEST, request.getSession().getAttribute("error"));
		assertNull(request.getSession().getAttribute("fastThreadAnalysisResult1"));
	}

	@Test
	void generatesTheLinkThatOpensTheDumps() {
		assertEquals("/my-thread-url-generator?1LineFilePath=" + CodecUtil.base64Encode("a;;b"), MyThreadURLGeneratorServlet.generateURL("a;;b"));
	}
}
