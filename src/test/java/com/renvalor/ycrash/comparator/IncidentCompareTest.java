/*
 * Writes two incident folders by hand under the temporary upload directory and signs a session in
 * on a TestWebApp. It then checks the compare page's HTML for the disk, netstat and process rows
 * of a baseline incident set beside a benchmark incident. The uploadDir property is saved and
 * restored in finally, and the user row the sign-in created is deleted there, so the JVM and the
 * database are left as they were found.
 */
package com.renvalor.ycrash.comparator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.ycrash.YCTestData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two stored incidents compared on the compare page: each comparator's table, baseline beside
 * benchmark.
 */
class IncidentCompareTest {

	private static final String DF_HEADER = "Filesystem     1K-blocks     Used Available Use% Mounted on";
	private static final String NETSTAT_HEADER = "Proto Recv-Q Send-Q Local Address           Foreign Address         State";

	@TempDir
	Path uploadDir;

	/**
	 * Writes only the df, netstat and top files, into the folder that the compare page resolves
	 * from an incident path of the form organisation/year/month/day/host/app/time.
	 */
	private void incident(String host, List<String> df, List<String> netstat, List<String> top) throws Exception {
		Path dir = Files.createDirectories(uploadDir.resolve("ycrash/acme/2024/03/07/" + host + "/shop/10-15-30"));
		Files.write(dir.resolve("df.txt"), df);
		Files.write(dir.resolve("netstat.txt"), netstat);
		Files.write(dir.resolve("top.txt"), top);
	}

	@Test
	void twoIncidentsComparedShowTheirTables() throws Exception {
		String savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		String email = "compare" + UUID.randomUUID() + "@acme.example";
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			incident("host1", List.of(DF_HEADER, "/dev/vda       100000000 95000000   5000000  95% /"),
					List.of(NETSTAT_HEADER, "tcp        0      0 10.0.0.5:8080           10.0.0.9:52000          ESTABLISHED"),
					YCTestData.lines("m3-top.txt"));
			// host2 differs from host1 in disk use, an extra tmpfs row and a TIME_WAIT connection.
			// Its top rows are edited so that PID 1234 drops to 0.0 CPU and the other JVM rises to
			// 281.2.
			incident("host2", List.of(DF_HEADER, "/dev/vda       100000000 40000000  60000000  40% /",
					"tmpfs            1000000     1000    999000   1% /dev/shm"),
					List.of(NETSTAT_HEADER, "tcp        0      0 10.0.0.5:8080           10.0.0.9:52001          TIME_WAIT"),
					YCTestData.lines("m3-top.txt").stream().map(l -> l.replace("95.0  30.0", " 0.0  30.0").replace("  2.0  10.0", "281.2  10.0")).toList());
			// a session first (the index page opens one), then the sign-in stand-in page
			app.get("/gc-index.jsp");
			app.postForm("/gc-signin-modal.jsp", Map.of("email", email));

			String page = app.get("/yc-dashboard-compare.jsp?baseLine=acme/2024/03/07/host1/shop/10-15-30"
					+ "&benchMark=acme/2024/03/07/host2/shop/10-15-30").body();
			// Disk rows are paired by filesystem. The total 95.37gb is the 100000000 1K-blocks
			// divided by 1024 twice (95.367); likewise tmpfs's 1000000 1K-blocks divided by 1024
			// gives 976.56mb.
			assertTrue(page.contains("<td>/dev/vda on /: used 95.0%, total 95.37gb</td><td>/dev/vda on /: used 40.0%, total 95.37gb</td>"), page);
			// A filesystem that only the benchmark has gets '-' in the baseline cell.
			assertTrue(page.contains("<td>-</td><td>tmpfs on /dev/shm: used 1.0%, total 976.56mb</td>"), page);
			assertTrue(page.contains("<td>TCP states {ESTABLISHED=1}, hosts {10.0.0.9=1}</td><td>TCP states {TIME_WAIT=1}, hosts {10.0.0.9=1}</td>"), page);
			// each side's processes by CPU: the JVM at 95 % heads the baseline, the one at 281.2 % the benchmark
			assertTrue(page.contains("<th>Alerts</th></tr><tr><td>1234</td><td>app</td><td class=\"command\">java</td><td>95.0%</td>"), page);
			assertTrue(page.contains("<th>Alerts</th></tr><tr><td>5678</td><td>app</td><td class=\"command\">java</td><td>281.2%</td>"), page);
			assertTrue(page.contains("<tr><td>1234</td><td>app</td><td class=\"command\">java</td><td>0.0%</td>"), page);
			// The baseline header links to that incident's report, with its path URL-encoded.
			assertTrue(page.contains("href=\"yc-report.jsp?path=acme%2F2024%2F03%2F07%2Fhost1%2Fshop%2F10-15-30\""), page);
		} finally {
			if (savedUploadDir == null) {
				System.clearProperty("uploadDir");
			} else {
				System.setProperty("uploadDir", savedUploadDir);
			}
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
				users.setString(1, email);
				users.execute();
			}
		}
	}
}
