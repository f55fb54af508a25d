/*
 * Runs the monitoring cycle against the M3 receiver and fin servlets with mock requests. It then
 * reads the metrics files, action history and cool-down directly through M3MetricsWriter,
 * M3MetricsReader and M3ActionsManager. setUp points uploadDir at a temporary folder, fixes the
 * host-port prefix that begins every metrics file name, inserts a fresh API key and loads the top
 * snapshot that every cycle posts. tearDown undoes the property and the prefix. Within a cycle the
 * receiver post must come before the fin call, because fin decides from the samples the receiver
 * has written.
 */
package com.renvalor.ycrash.api.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
 * M3: every cycle the agent posts top to the M3 receiver and asks fin which captures to take;
 * fin keeps the CPU and memory samples of each monitored process in the M3 metrics files and
 * captures a process whose samples over the last two minutes all reach the threshold, once per
 * cool-down.
 */
class M3CycleTest {

	@TempDir
	Path uploadDir;

	private String apiKey;
	private byte[] top;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		// This host-port value starts every metrics file name asserted below. tearDown resets it
		// to null.
		LCFilter.setHostPort("127.0.0.1-8080");
		String key = "m3-" + UUID.randomUUID();
		new APIAccessDAO().insert(7, key, 1000, 30, "127.0.0.1");
		apiKey = "acme@" + key;
		// Every cycle posts the same snapshot, so each CPU sample for PID 1234 reads 95.0 in the
		// metrics file.
		try (InputStream in = getClass().getResourceAsStream("/ycrash/m3-top.txt")) {
			top = in.readAllBytes();
		}
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("uploadDir");
		LCFilter.setHostPort(null);
	}

	private MockHttpServletRequest request(String path, String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setParameter("apiKey", apiKey);
		request.setParameter("de", "web01");
		request.setParameter("ts", ts);
		return request;
	}

	/** One cycle: top posted to the receiver, then the fin decision. */
	private JSONObject cycle(String ts) throws Exception {
		MockHttpServletRequest receive = request("/m3-receiver", ts);
		receive.setParameter("dt", "top");
		receive.setContent(top);
		MockHttpServletResponse received = new MockHttpServletResponse();
		new M3ReceiverServlet().doPost(receive, received);
		assertTrue(new JSONObject(received.getContentAsString()).getBoolean("status"), received.getContentAsString());

		MockHttpServletRequest fin = request("/m3-fin", ts);
		fin.setParameter("pids", "1234-5678");
		fin.setParameter("m3apptoken", "shop-billing");
		MockHttpServletResponse decision = new MockHttpServletResponse();
		new M3FinServlet().doPost(fin, decision);
		return new JSONObject(decision.getContentAsString());
	}

	private static Set<String> strings(JSONArray array) {
		Set<String> set = new TreeSet<>();
		for (int i = 0; i < array.length(); i++) {
			set.add(array.getString(i));
		}
		return set;
	}

	@Test
	void sustainedHighCpuIsCapturedOncePerCoolDown() throws Exception {
		// The samples are thirty seconds apart. The first three cycles take no action, the fourth
		// captures 1234 with a high-CPU tag, and the fifth, still inside the cool-down, takes
		// none.
		String[] times = { "10-00-00", "10-00-30", "10-01-00", "10-01-30", "10-02-00" };
		for (int i = 0; i < 3; i++) {
			assertEquals(0, cycle("2024-05-14T" + times[i]).getJSONArray("actions").length(), times[i]);
		}

		JSONObject decision = cycle("2024-05-14T" + times[3]);
		assertEquals(Collections.singleton("capture 1234"), strings(decision.getJSONArray("actions")));
		assertEquals(Collections.singleton("High CPU Consumption"), strings(decision.getJSONArray("tags")));

		assertEquals(0, cycle("2024-05-14T" + times[4]).getJSONArray("actions").length());

		// Every cycle's sample is written, including the one taken during the cool-down. The file
		// holds a Date line and then one time=value line per sample.
		Path cpuMetrics = uploadDir.resolve("ycrash-m3/acme/2024/05/127.0.0.1-8080-web01-shop-1234-macro-cpu.txt");
		assertEquals(Arrays.asList("Date:2024-05-14", "10-00-00=95.0", "10-00-30=95.0", "10-01-00=95.0", "10-01-30=95.0", "10-02-00=95.0"),
				Files.readAllLines(cpuMetrics));
		// Captures are recorded in a history file per device under the organisation.
		assertTrue(Files.readString(uploadDir.resolve("ycrash-m3/acme/web01/m3-action-history.txt")).contains("capture 1234"));
	}

	@Test
	void deviceProblemOfAProcessIsCapturedAtOnceWhenEnabled() throws Exception {
		// With this threshold enabled, the very first cycle already captures, without waiting for
		// sustained samples. It is cleared in finally so other tests keep the default.
		System.setProperty("threshold.DEVICE_GENERIC_ERROR", "true");
		try {
			JSONObject decision = cycle("2024-05-14T10-00-00");
			assertEquals(Collections.singleton("capture 1234"), strings(decision.getJSONArray("actions")));
			assertEquals(Collections.singleton("High CPU Consumption"), strings(decision.getJSONArray("tags")));
		} finally {
			System.clearProperty("threshold.DEVICE_GENERIC_ERROR");
		}
	}

	@Test
	void writtenMetricsAreReadBackWithinTheTimeFilterOnly() {
		MockHttpServletRequest request = request("/m3-fin", "2024-05-14T10-00-00");
		// Writes one sample on each of two days into the same month file. The second call changes
		// only ts, which moves the sample to the next day.
		M3MetricsWriter.writeTopMetrics(request, 42.5f, 12.0f, 1234L, "shop");
		request.setParameter("ts", "2024-05-15T09-30-00");
		M3MetricsWriter.writeTopMetrics(request, 43.5f, 13.0f, 1234L, "shop");

		StoreMan storeMan = StoreMan.getLocalDisk();
		String monthDir = uploadDir.resolve("ycrash-m3/acme/2024/05").toString();
		String cpuFile = monthDir + File.separator + "127.0.0.1-8080-web01-shop-1234-macro-cpu.txt";
		// readM3Metrics groups lines by their Date header. Each value comes back prefixed with the
		// full ts, unlike the time-only lines stored in the file.
		Map<String, List<String>> metrics = storeMan.readM3Metrics(cpuFile);
		assertEquals(Arrays.asList("2024-05-14T10-00-00=42.5"), metrics.get("2024-05-14"));
		// filterMetrics flattens all days and keeps the samples whose ts lies between the two
		// bounds, here both of them.
		assertEquals(Arrays.asList("2024-05-14T10-00-00=42.5", "2024-05-15T09-30-00=43.5"),
				M3MetricsReader.filterMetrics(metrics, "2024-05-14T09-00-00", "2024-05-15T10-00-00"));

		// Files are keyed by device and PID. A file is returned for a window that holds one of its
		// samples, and left out for a day on which it has none.
		Map<String, List<String>> inRange = M3MetricsReader.getAllFilePaths(storeMan, Arrays.asList(monthDir),
				"-macro-cpu.txt", "2024-05-15T09-00-00", "2024-05-15T10-00-00");
		assertEquals(Arrays.asList(cpuFile), inRange.get("web01-1234"));
		assertFalse(M3MetricsReader.getAllFilePaths(storeMan, Arrays.asList(monthDir),
				"-macro-cpu.txt", "2024-05-16T00-00-00", "2024-05-16T23-59-59").containsKey("web01-1234"));
	}

	@Test
	void actionHistoryKeepsACoolDownPerProcess() {
		StoreMan storeMan = StoreMan.getLocalDisk();
		String history = uploadDir.resolve("m3-action-history.txt").toString();
		Calendar now = Calendar.getInstance();
		// One saved capture blocks the same PID until COOL_DOWN_MINUTES have passed and never
		// blocks another PID. One minute past the cool-down, it no longer counts as recent.
		M3ActionsManager.saveActions(storeMan, history, new TreeSet<>(Arrays.asList("capture 1234")), now);

		assertTrue(M3ActionsManager.isActionTakenRecently(storeMan, history, "1234", now));
		assertFalse(M3ActionsManager.isActionTakenRecently(storeMan, history, "5678", now));
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.MINUTE, M3ActionsManager.COOL_DOWN_MINUTES + 1);
		assertFalse(M3ActionsManager.isActionTakenRecently(storeMan, history, "1234", later));
	}
}
