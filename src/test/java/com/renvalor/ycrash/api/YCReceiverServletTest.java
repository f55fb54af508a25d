/*
 * Drives the receiver servlet in two ways: directly, through mock requests built by agentRequest
 * and post, and over HTTP through a TestWebApp. It then checks what lands on disk under the
 * temporary upload directory and what the report pages render. setUp points the uploadDir system
 * property at the JUnit temporary folder and inserts a fresh API key row, so every test
 * authenticates with a key of its own. tearDown restores the previous property, so later tests in
 * the same JVM are not left pointing at a deleted folder. Every request carries the same device,
 * app and ts, so all artefacts a test posts land in the one incident folder that incidentDir
 * resolves.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An agent posting one incident's artefacts to the receiver, then closing it with fin; the
 * incident folder under a temporary uploadDir, its notes, the attendance registry, and the report
 * pages at the URL fin answers.
 */
class YCReceiverServletTest {

	/**
	 * Sent as ts by every request. Its date part becomes the year, month and day folders and its
	 * time part the last folder in incidentDir, so changing it means changing every hard-coded
	 * path below.
	 */
	private static final String TS = "2024-03-07T10-15-30";

	/**
	 * Its hostName equals the de parameter every request sends, and its processId is the PID of
	 * the java rows in TOP and PS.
	 */
	private static final String META = "hostName=host1\nprocessId=4242\nappName=shop\njavaVersion=17";
	/**
	 * A top snapshot whose java row, PID 4242, is the cell the Processes (top) page is later
	 * checked for.
	 */
	private static final String TOP = String.join("\n",
			"top - 10:15:31 up 42 min,  0 user,  load average: 1.00, 0.50, 0.25",
			"Tasks: 100 total,   1 running,  99 sleeping,   0 stopped,   0 zombie",
			"%Cpu(s): 50.0 us,  5.0 sy,  0.0 ni, 45.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
			"MiB Mem :   8000.0 total,   4000.0 free,   3000.0 used,   1000.0 buff/cache",
			"MiB Swap:      0.0 total,      0.0 free,      0.0 used.   4500.0 avail Mem",
			"",
			"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
			" 4242 app       20   0 9508504 272284  31364 S  40.0   3.4   1:03.51 java",
			"    1 root      20   0  168000  12000   8000 S   0.0   0.1   0:01.00 systemd");
	/**
	 * The root filesystem row is at 95% use. The overview is asserted to carry the 'Disk usage of
	 * /dev/vda is greater than' alert for it, and the Disk page to show Used 95.
	 */
	private static final String DF = String.join("\n",
			"Filesystem     1K-blocks     Used Available Use% Mounted on",
			"/dev/vda       100000000 95000000   5000000  95% /",
			"tmpfs            1000000     1000    999000   1% /dev/shm");
	/**
	 * Its free-memory column, 4000000, is the cell the Resources (vmstat) page is checked for.
	 */
	private static final String VMSTAT = String.join("\n",
			"procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----",
			" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
			" 2  0      0 4000000  42264 919992    0    0   107   126  486 1331 50  5 45  0  0");
	/**
	 * A single established connection, which the Network page must count as ESTABLISHED 1.
	 */
	private static final String NETSTAT = String.join("\n",
			"Active Internet connections (servers and established)",
			"Proto Recv-Q Send-Q Local Address           Foreign Address         State",
			"tcp        0      0 10.0.0.5:8080           10.0.0.9:52000          ESTABLISHED");
	private static final String PS = String.join("\n",
			"UID        PID  PPID   LWP  C NLWP STIME TTY          TIME CMD",
			"app       4242     1  4242  0   30 10:00 ?        00:01:03 java -jar shop.jar");
	/**
	 * A short G1 log. The gc artefact is stored as the GC API's answer, which must have no fault
	 * field, and the GC report loader must render its heading from it.
	 */
	private static final String GC_LOG = String.join("\n",
			"[0.002s][info][gc] Using G1",
			"[1.045s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 28M->8M(64M) 1.676ms",
			"[2.053s][info][gc] GC(1) Pause Young (Normal) (G1 Evacuation Pause) 40M->10M(64M) 1.823ms",
			"[3.061s][info][gc] GC(2) Pause Young (Normal) (G1 Evacuation Pause) 42M->11M(64M) 2.001ms");
	/**
	 * Two threads in the JVM's text dump format. Shop.main from the main thread's stack is what
	 * the thread dump report is checked for, and the same text is posted to fastthread-api in the
	 * last test.
	 */
	private static final String THREAD_DUMP = String.join("\n",
			"2024-03-07 10:15:31",
			"Full thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode, sharing):",
			"",
			"\"main\" #1 prio=5 os_prio=0 cpu=23.76ms elapsed=2.27s tid=0x00007f53d0017f10 nid=0x6a7f waiting on condition  [0x00007f53d81fe000]",
			"   java.lang.Thread.State: TIMED_WAITING (sleeping)",
			"\tat java.lang.Thread.sleep(java.base@17.0.15/Native Method)",
			"\tat Shop.main(Shop.java:12)",
			"",
			"\"worker-1\" #12 prio=5 os_prio=0 cpu=1.00ms elapsed=2.00s tid=0x00007f53d0099000 nid=0x6a90 runnable  [0x00007f53d4a09000]",
			"   java.lang.Thread.State: RUNNABLE",
			"\tat java.io.FileInputStream.readBytes(java.base@17.0.15/Native Method)",
			"\tat Shop.work(Shop.java:30)",
			"",
			"JNI global refs: 6, weak refs: 0");
	/**
	 * A kernel message line the Kernel page must show next to the sysctl values from kernel.txt.
	 */
	private static final String DMESG = "[    0.000000] Linux version 6.1";

	/**
	 * JUnit creates a fresh folder for each test and removes it afterwards, so incident folders,
	 * notes and attendance registries never carry over between tests.
	 */
	@TempDir
	Path uploadDir;

	/**
	 * Holds the uploadDir value from before setUp replaced it, or null if it was unset. tearDown
	 * uses the null case to clear the property rather than set it.
	 */
	private String savedUploadDir;

	/**
	 * The part before '@' becomes the organisation folder under ycrash/ in every stored path. The
	 * part after it is the random key inserted in setUp.
	 */
	private String apiKey;

	@BeforeEach
	void setUp() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		// A random suffix keeps each test's key distinct from any key inserted by earlier tests or
		// runs against the same database.
		String key = "recv-" + UUID.randomUUID();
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

	/**
	 * dt and body are optional: passing null leaves the dt parameter or the request content unset.
	 */
	private MockHttpServletRequest agentRequest(String dt, String body) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("apiKey", apiKey);
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", TS);
		if (dt != null) {
			request.setParameter("dt", dt);
		}
		if (body != null) {
			request.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	/**
	 * Calls doProcess on a new servlet with no filter chain in front of it, and returns the
	 * captured response for status and JSON checks.
	 */
	private MockHttpServletResponse post(String dt, String body) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(agentRequest(dt, body), response);
		return response;
	}

	/**
	 * The folder the receiver must create for host1 and shop at TS: ycrash, then organisation,
	 * year, month, day, device, app and time.
	 */
	private Path incidentDir() {
		return uploadDir.resolve("ycrash/acme/2024/03/07/host1/shop/10-15-30");
	}

	/** The page at the link, as the overview writes it (relative, &amp;-escaped). */
	private static String open(TestWebApp app, String link) throws Exception {
		// The overview's links are relative and HTML-escaped, so a slash is prefixed and &amp;
		// unescaped before the GET. Any status other than 200 fails the test, with the link as the
		// message.
		HttpResponse<String> page = app.get("/" + link.replace("&amp;", "&"));
		assertEquals(200, page.statusCode(), link);
		return page.body();
	}

	@Test
	void incidentPostedByTheAgentOpensAtTheURLFinAnswersWithItsSections() throws Exception {
		// A random e-mail, so that finally deletes only the user row this test's sign-in created.
		String email = "recv" + UUID.randomUUID() + "@acme.example";
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// Every artefact type the agent uploads, given as a dt name and a body. The kernel and
			// applog bodies are read from test resources.
			String[][] artefacts = { { "meta", META }, { "top", TOP }, { "df", DF }, { "vmstat", VMSTAT }, { "ns", NETSTAT },
					{ "ps", PS }, { "gc", GC_LOG }, { "td", THREAD_DUMP }, { "dmesg", DMESG },
					{ "kernel", String.join("\n", YCTestData.lines("kernel.txt")) },
					{ "applog", String.join("\n", YCTestData.lines("applog.txt")) } };
			String query = "?apiKey=" + apiKey + "&de=host1&app=shop&ts=" + TS;
			// Each post must answer status true. On failure the message names the artefact type
			// and carries the response body.
			for (String[] artefact : artefacts) {
				HttpResponse<String> answer = app.post("/yc-receiver" + query + "&dt=" + artefact[0], "text/plain",
						artefact[1].getBytes(StandardCharsets.UTF_8));
				assertTrue(new JSONObject(answer.body()).getBoolean("status"), artefact[0] + ": " + answer.body());
			}

			// with no ts, the limit filter lets the call through and the receiver names what is missing
			String unnamed = app.post("/yc-receiver?apiKey=" + apiKey + "&de=host1&app=shop&dt=df", "text/plain",
					DF.getBytes(StandardCharsets.UTF_8)).body();
			assertTrue(unnamed.contains("parameters 'de' and 'ts' are required"), unnamed);

			Path dir = incidentDir();
			// df is stored verbatim as df.txt, line for line.
			assertEquals(Arrays.asList(DF.split("\n")), Files.readAllLines(dir.resolve("df.txt")));
			// gc and td are stored as the answers of the GC and thread dump APIs
			assertFalse(new JSONObject(Files.readString(dir.resolve("gc-api-response.json"))).has("fault"));
			assertFalse(new JSONObject(Files.readString(dir.resolve("td-api-response.json"))).has("fault"));
			// gc and td each leave an error entry in the notes. getIC and getAC are both 1 after
			// this single device's first incident, against the 2 that the next test reaches with a
			// second device.
			Notes notes = StoreMan.getLocalDisk().readNotes(dir.toString());
			assertNotNull(notes.getGcError());
			assertNotNull(notes.getTdError());
			assertEquals(1, notes.getIC());
			assertEquals(1, notes.getAC());
			// the device is registered once, whatever the number of artefacts
			assertEquals(Arrays.asList("host1"), Files.readAllLines(uploadDir.resolve("ycrash/acme/2024/03/07/07-attendance-registry.txt")));

			// Posting to fin with the same query closes the incident. Its JSON answer carries the
			// report URL under DASHBOARD_REPORT_URL, which ends with the organisation, device, app
			// and ts.
			String reportURL = new JSONObject(app.post("/yc-fin" + query, "text/plain", new byte[0]).body())
					.getString(YCFinServlet.DASHBOARD_REPORT_URL);
			assertTrue(reportURL.endsWith("/yc-report.jsp?ou=acme&de=host1&app=shop&ts=" + TS), reportURL);

			// Signs the app's session in before any report page is opened. The user this creates
			// is removed in finally.
			assertTrue(app.postForm("/gc-signin-modal.jsp", Map.of("email", email)).body().contains("Signed in"));
			// Opens the overview from the yc-report.jsp part onwards, because open wants a
			// relative link.
			String overview = open(app, reportURL.substring(reportURL.indexOf("yc-report.jsp")));
			assertTrue(overview.contains("<td>host1</td>"), overview);
			assertTrue(overview.contains("Disk usage of /dev/vda is greater than"), overview);

			Map<String, String> pages = new HashMap<>();
			// Collects every linked section page under its link label. A page that does not answer
			// 200 fails inside open.
			Matcher link = Pattern.compile("<li><a href=\"([^\"]+)\">([^<]+)</a></li>").matcher(overview);
			while (link.find()) {
				pages.put(link.group(2), open(app, link.group(1)));
			}
			// behind the licence guard (the stand-in refuses) the GC, thread and heap reports have no link; their
			// loaders, at ReportURL's paths, open them
			assertTrue(overview.contains("<li>GC</li>") && overview.contains("<li>Threads</li>"), overview);
			// The report URL's query string identifies the incident. Appending it to each
			// ReportURL prefix reaches the GC and thread dump loaders directly, though the
			// overview does not link them.
			String incident = reportURL.substring(reportURL.indexOf('?') + 1);
			assertTrue(open(app, ReportURL.gc.getUrlPrefix() + incident).contains("<h1>GC Report</h1>"));
			assertTrue(open(app, ReportURL.threadDump.getUrlPrefix() + incident).contains("Shop.main"));
			assertTrue(pages.get("Processes (top)").contains("<td>4242</td>"), pages.get("Processes (top)"));
			assertTrue(pages.get("Disk (df)").contains("Used 95"), pages.get("Disk (df)"));
			assertTrue(pages.get("Network (netstat)").contains("<tr><td>ESTABLISHED</td><td>1</td></tr>"), pages.get("Network (netstat)"));
			assertTrue(pages.get("Resources (vmstat)").contains("<td>4000000</td>"), pages.get("Resources (vmstat)"));
			assertTrue(pages.get("Kernel").contains("<td>vm.swappiness </td><td> 60</td>"), pages.get("Kernel"));
			assertTrue(pages.get("Kernel").contains("Linux version 6.1"), pages.get("Kernel"));
			assertTrue(pages.get("Application log").contains("java.lang.OutOfMemoryError: Java heap space"), pages.get("Application log"));
		} finally {
			// Runs whether or not the app started or the assertions passed, deleting the user row
			// the sign-in may have created.
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
				users.setString(1, email);
				users.execute();
			}
		}
	}

	@Test
	void secondIncidentOfTheMonthCountsOnAndSecondDeviceAddsAnAgent() throws Exception {
		// host1 and host2 post meta for the same app and ts. host2's notes then hold 2 in both
		// getIC and getAC, against 1 and 1 in the single-device test.
		post("meta", META);
		// The same request with only de changed, so it is filed under host2 instead of host1.
		MockHttpServletRequest other = agentRequest("meta", META);
		other.setParameter("de", "host2");
		new YCReceiverServlet().doProcess(other, new MockHttpServletResponse());

		Notes notes = StoreMan.getLocalDisk().readNotes(uploadDir.resolve("ycrash/acme/2024/03/07/host2/shop/10-15-30").toString());
		assertEquals(2, notes.getIC());
		assertEquals(2, notes.getAC());
	}

	@Test
	void refusedKeyUnknownTypeAndHeapDumpStoreNothing() throws Exception {
		// Three refusals. A request without apiKey gets 401, an unknown dt and the hd type each
		// answer a JSON fault, and none of them creates the incident folder.
		MockHttpServletRequest noKey = agentRequest("top", TOP);
		noKey.removeParameter("apiKey");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new YCReceiverServlet().doProcess(noKey, refused);
		assertEquals(401, refused.getStatus());

		assertTrue(new JSONObject(post("bogus", TOP).getContentAsString()).has("fault"));
		assertTrue(new JSONObject(post("hd", "PK").getContentAsString()).has("fault"));
		assertFalse(Files.exists(incidentDir()));
	}

	/**
	 * On an incident deployment a thread dump posted to the thread dump API files an incident of its
	 * own, but a heap report's call for its thread section ("hh=t", as TDContentBuilder posts it)
	 * does not.
	 */
	@Test
	void heapReportsThreadDumpCallFilesNoIncident() throws Exception {
		// Read when the TestWebApp below starts. It is cleared in finally, so other tests start
		// without it.
		System.setProperty("receiverInstance", "true");
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			HttpResponse<String> answer = app.post("/fastthread-api?hh=t&apiKey=" + apiKey, "text", THREAD_DUMP.getBytes(StandardCharsets.UTF_8));
			assertTrue(answer.body().contains("threadDumpReport"), answer.body());
		} finally {
			System.clearProperty("receiverInstance");
		}
		// No ycrash folder at all means this call filed no incident.
		assertFalse(Files.exists(uploadDir.resolve("ycrash")));
	}
}
