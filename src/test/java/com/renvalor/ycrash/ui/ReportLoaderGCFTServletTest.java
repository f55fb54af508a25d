package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.ui.DiamondGCUploadServlet;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.report.ReportURL;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * An agent's GC log and thread dump received into an incident, then each report loaded through its
 * loader at the path ReportURL names, with the parameters ReportURL builds.
 */
class ReportLoaderGCFTServletTest {

	private static final String TS = "2024-03-07T10-15-30";
	private static final String PARAMS = "ou=acme&de=host1&app=shop&ts=" + TS;

	private static final String GC_LOG = String.join("\n",
			"[0.002s][info][gc] Using G1",
			"[1.045s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 28M->8M(64M) 1.676ms",
			"[2.053s][info][gc] GC(1) Pause Young (Normal) (G1 Evacuation Pause) 40M->10M(64M) 1.823ms",
			"[3.061s][info][gc] GC(2) Pause Young (Normal) (G1 Evacuation Pause) 42M->11M(64M) 2.001ms");
	private static final String THREAD_DUMP = String.join("\n",
			"2024-03-07 10:15:31",
			"Full thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode, sharing):",
			"",
			"\"main\" #1 prio=5 os_prio=0 cpu=23.76ms elapsed=2.27s tid=0x00007f53d0017f10 nid=0x6a7f waiting on condition  [0x00007f53d81fe000]",
			"   java.lang.Thread.State: TIMED_WAITING (sleeping)",
			"\tat java.lang.Thread.sleep(java.base@17.0.15/Native Method)",
			"\tat Shop.main(Shop.java:12)",
			"",
			"JNI global refs: 6, weak refs: 0");

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	private String apiKey;

	@BeforeEach
	void setUp() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		String key = "load-" + UUID.randomUUID();
		new APIAccessDAO().insert(11, key, 1000, 30, "127.0.0.1");
		apiKey = "acme@" + key;
	}

	@AfterEach
	void tearDown() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	private void receive(String dt, String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("apiKey", apiKey);
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", TS);
		request.setParameter("dt", dt);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(request, response);
		assertTrue(new JSONObject(response.getContentAsString()).getBoolean("status"), response.getContentAsString());
	}

	/**
	 * Loads the report at the link's path and parameters; returns the page it forwards to.
	 */
	private String load(ReportLoaderServlet loader, String link, MockHttpSession session) throws Exception {
		String path = link.substring(0, link.indexOf('?'));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/" + path);
		request.setQueryString(link.substring(link.indexOf('?') + 1));
		for (String pair : request.getQueryString().split("&")) {
			String[] kv = pair.split("=");
			request.setParameter(kv[0], kv[1]);
		}
		request.setSession(session);
		loader.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		loader.doProcess(request, response);
		return response.getForwardedUrl();
	}

	@Test
	void receivedGCLogAndThreadDumpLoadIntoTheirReportPages() throws Exception {
		receive("gc", GC_LOG);
		receive("td", THREAD_DUMP);
		MockHttpSession session = new MockHttpSession();

		String gcLink = ReportURL.gc.getUrlPrefix() + PARAMS;
		assertEquals("/diamondgc-report.jsp?" + PARAMS, load(new ReportLoaderGCServlet(), gcLink, session));
		GCAnalysisResult gcResult = (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		assertEquals(3, gcResult.getGcLog().getGcEvents().size());

		String ftLink = ReportURL.threadDump.getUrlPrefix() + PARAMS;
		assertEquals("/ft-thread-report.jsp?dumpId=1&" + PARAMS, load(new ReportLoaderFTServlet(), ftLink, session));
		AnalysisResult tdResult = (AnalysisResult) session.getAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + 1);
		assertEquals(1, tdResult.getThreadDump().getThreads().size());

		// an incident without these artefacts gets the no-data pages and leaves no result behind
		String otherParams = PARAMS.replace("host1", "host2");
		MockHttpSession empty = new MockHttpSession();
		assertEquals("/yc-report-no-data.jsp?dumpType=gc&" + otherParams,
				load(new ReportLoaderGCServlet(), ReportURL.gc.getUrlPrefix() + otherParams, empty));
		assertEquals("/yc-report-no-data.jsp?dumpType=td&" + otherParams,
				load(new ReportLoaderFTServlet(), ReportURL.threadDump.getUrlPrefix() + otherParams, empty));
		assertNull(empty.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT));
		assertNull(empty.getAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + 1));
	}
}
