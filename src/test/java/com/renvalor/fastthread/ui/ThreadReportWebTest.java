/*
 * Starts the web app on a temporary upload folder and registers a throwaway API key for a negative
 * user id. It then drives real HTTP calls through TestWebApp: post a dump to the API, open the
 * returned share link with cookies cleared, and follow links scraped from each page. stop closes
 * the app, restores the uploadDir property, and deletes the key rows and ft_report rows of that
 * user id.
 */
package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CodecUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A thread dump report through the web app, behind the licence guard: the API answers a posted
 * file with the report's share link, which opens in a new browser, and the report's links open
 * the threads they name. hotspot-out-of-order.txt holds a dump of 10:00:05 (holder blocks
 * waiter, eight pool threads, top data) before one of 10:00:00.
 */
class ThreadReportWebTest {

	@TempDir
	Path uploadDir;

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	/**
	 * The key embeds the user id, so concurrent runs do not share a key.
	 */
	private final String apiKey = "thread-report-" + userId;

	private String savedUploadDir;
	private TestWebApp app;

	@BeforeEach
	void start() throws Exception {
		// The previous value is saved so stop can restore it, or clear it if none was set.
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		// The key is registered before the app starts, so the API accepts posts made with it.
		new APIAccessDAO().insert(userId, apiKey, 100, 30, "127.0.0.1");
		app = new TestWebApp(uploadDir);
	}

	@AfterEach
	void stop() throws Exception {
		app.close();
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		// The API creates its ft_report rows under this user id, so deleting by user id removes
		// everything the test made; both deletes run on one connection.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement keys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?");
				PreparedStatement reports = cxn.prepareStatement("DELETE FROM ft_report WHERE user_id = ?")) {
			keys.setInt(1, userId);
			keys.execute();
			reports.setInt(1, userId);
			reports.execute();
		}
	}

	/** The page the link of the report names, opened in the report's session. */
	private String follow(String page, String linkPattern) throws Exception {
		// The URL may sit in single or double quotes; group 1 holds it without them.
		Matcher link = Pattern.compile("href=[\"'](" + linkPattern + ")[\"']").matcher(page);
		assertTrue(link.find(), linkPattern + " in " + page);
		// "&amp;" in the HTML attribute is turned back into "&" before the request. The request
		// goes through the app's cookie store, so it stays in the report's session.
		String answer = app.get("/" + link.group(1).replace("&amp;", "&")).body();
		// A page saying "session has expired" means it lost the analysis; the failure prints that
		// page.
		assertFalse(answer.contains("session has expired"), answer);
		return answer;
	}

	@Test
	void shareLinkOpensInANewBrowserAndTheReportsLinksShowTheirThreads() throws Exception {
		String answer = app.post("/fastthread-api?apiKey=" + apiKey, "text/plain",
				Files.readAllBytes(Path.of("src/test/resources/fastthread/hotspot-out-of-order.txt"))).body();
		// The API answers with JSON whose webReport field holds the share link.
		URI shareLink = URI.create(new JSONObject(answer).getString("webReport"));
		assertEquals("/my-thread-report.jsp", shareLink.getPath(), answer);

		// Clearing the cookies makes the share link open in a fresh session, as in a new browser,
		// so the link alone must rebuild the report.
		app.cookies.getCookieStore().removeAll();
		String report = app.get(shareLink.getRawPath() + "?" + shareLink.getRawQuery()).body();
		// the dump with the problems opens: the later one, named and numbered second
		assertTrue(report.contains("Thread dump report: dump 2"), report);
		// The report's file name carries the -2 suffix of the second dump.
		assertTrue(Pattern.compile("File: <i>[^<]*-2</i>").matcher(report).find(), report);
		assertTrue(report.contains("2026-12-14 10:00:05"), report);
		// free edition: the problems are worded
		assertTrue(report.contains("&#39;holder&#39; thread is blocking 1 thread"), report);

		// thread.jsp answers with JSON that names the thread.
		assertTrue(follow(report, "thread\\.jsp\\?[^\"']*").contains("\"name\":\"holder\""));
		String sameLine = follow(report, "threads\\.jsp\\?[^\"']*");
		assertTrue(sameLine.contains("pool-1-thread-1") && sameLine.contains("pool-1-thread-8"), sameLine);
		assertTrue(follow(report, "same-state-threads\\.jsp\\?state=threadGroup[^\"']*").contains("pool-1-thread-8"));
		String shortStacks = follow(report, "same-state-threads\\.jsp\\?state=length[^\"']*");
		assertTrue(shortStacks.contains("waiter") && shortStacks.contains("main"), shortStacks);
		String consumption = follow(report, "ft-thread-consumption\\.jsp\\?[^\"']*");
		assertTrue(consumption.contains("holder") && consumption.contains("pool-1-thread-1"), consumption);
		// transitive-blocks writes its JSON with a space after "name":, unlike thread.jsp.
		String blocked = follow(report, "transitive-blocks\\?[^\"']*");
		assertTrue(blocked.contains("\"name\": \"holder\"") && blocked.contains("\"name\": \"waiter\""), blocked);

		// This runs in the session the share link opened, so dumpId=1 reaches the earlier dump of
		// the same file.
		String first = app.get("/ft-thread-report.jsp?dumpId=1").body();
		assertTrue(Pattern.compile("File: <i>[^<]*-1</i>").matcher(first).find(), first);
		assertTrue(first.contains("2026-12-14 10:00:00"), first);

		// A NAME search for "waiter" finds exactly one thread and wraps the match in a mark tag.
		JSONObject search = new JSONObject(app.postForm("/thread-search", Map.of("search", "waiter", "fields", "NAME")).body());
		assertEquals(1, search.getInt("count"), search.toString());
		assertTrue(search.getString("panels").contains("<mark>waiter</mark>"), search.getString("panels"));
	}

	@Test
	void threeDumpShareLinkReachesTheComparisonAndEachDumpByLinks() throws Exception {
		// three real dumps in one file: the deadlocked one, then the two of hotspot-two-dumps.txt
		String threeDumps = Files.readString(Path.of("src/test/resources/fastthread/hotspot-jstack.txt"))
				+ Files.readString(Path.of("src/test/resources/fastthread/hotspot-two-dumps.txt"));
		// The joined file holds three dumps, numbered 1 to 3 in file order.
		String answer = app.post("/fastthread-api?apiKey=" + apiKey, "text/plain", threeDumps.getBytes()).body();
		URI shareLink = URI.create(new JSONObject(answer).getString("webReport"));
		app.cookies.getCookieStore().removeAll();
		String report = app.get(shareLink.getRawPath() + "?" + shareLink.getRawQuery()).body();
		assertTrue(report.contains("Thread dump report: dump 1"), report);

		assertTrue(follow(report, "ft-search-multi\\.jsp").contains("name=\"threadDumpSelectedValues\""));
		String compared = follow(report, "ft-thread-report-multi\\.jsp");
		assertTrue(compared.contains("<h1>Thread dumps compared</h1>"), compared);
		// Each dump must be reachable both from the single report and from the comparison page.
		for (int dumpId = 1; dumpId <= 3; dumpId++) {
			assertTrue(follow(report, "ft-thread-report\\.jsp\\?dumpId=" + dumpId).contains("Thread dump report: dump " + dumpId));
			assertTrue(follow(compared, "ft-thread-report\\.jsp\\?dumpId=" + dumpId).contains("Thread dump report: dump " + dumpId));
		}
	}

	@Test
	void shareLinkToAFileOutsideTheUploadFolderIsRefused() throws Exception {
		// The share-link parameter 1LineFilePath carries a base64-encoded path; a path outside the
		// upload folder must yield the INVALID_REQUEST text instead of a report.
		String page = app.get("/my-thread-report.jsp?1LineFilePath=" + CodecUtil.base64Encode("/etc/hostname")).body();

		assertTrue(page.contains(MyThreadURLGeneratorServlet.INVALID_REQUEST), page);
	}
}
