/*
 * Starts the web app through TestWebApp, signs in with a fresh email, scrapes heap-index.jsp's
 * form, and posts a heap dump made by a child JVM as multipart. It then follows the share link to
 * the report and checks that the report's thread section points at this app's base URL. A second
 * test posts the form with an empty file and reads the servlet's message on the error page.
 * cleanUp clears the system properties and the fastthread endpoint, then deletes both the
 * negative-id key row and the signed-in user's rows.
 */
package com.renvalor.heaphero.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.servlet.SignupServlet;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The heap web workflow through the web app, behind the licence guard: heap-index.jsp's form, posted
 * as a browser posts it, goes to /hd-upload-web and on to the report (my-heap-report.jsp ->
 * heap-report2_0.jsp), whose thread section comes from the /fastthread-api that -DfastThreadServer
 * names: this program's own.
 */
class HeapWebFlowTest {

	/** Dumps its own heap to args[0]: a small dump, of a child JVM. */
	public static class DumpSelf {
		public static void main(String[] args) throws Exception {
			// true keeps only live objects, and a fresh child JVM keeps the dump small.
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
		}
	}

	@TempDir
	Path uploadDir;

	/** No real user has a negative id; it holds the key the thread section calls /fastthread-api with. */
	private final int connectionUserId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	/**
	 * nanoTime makes the email unique per run, so signing in creates a new user each time.
	 */
	private final String email = "heap-flow" + System.nanoTime() + "@acme.example";

	@AfterEach
	void cleanUp() throws Exception {
		System.clearProperty("uploadDir");
		System.clearProperty(TDContentBuilder.FT_SERVER_SYS_PROPERTY);
		TDContentBuilder.resetFtAPIEndpoint();
		// The api_access rows go first, because their subselect finds the signed-in user by email,
		// and that user must still exist when it runs.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement keys = cxn.prepareStatement(
						"DELETE FROM api_access WHERE user_id = ? OR user_id IN (SELECT id FROM user WHERE email = ?)");
				PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			keys.setInt(1, connectionUserId);
			keys.setString(2, email);
			keys.execute();
			users.setString(1, email);
			users.execute();
		}
	}

	@Test
	void heapIndexFormUploadOpensTheReportWithThreadsFromThisProgramsFastThreadAPI() throws Exception {
		Path dump = uploadDir.resolve("child.hprof");
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DumpSelf.class.getName(), dump.toString()).inheritIO().start();
		// A nonzero exit means the child did not write the dump.
		assertEquals(0, child.waitFor());
		System.setProperty("uploadDir", uploadDir.toString());
		new APIAccessDAO().insert(connectionUserId, "hh-cxn", SignupServlet.DEFAULT_MAX_COUNT, SignupServlet.DEFAULT_TIME_PERIOD, "127.0.0.1");
		// The endpoint is reset here and again in cleanUp. FT_SERVER_SYS_PROPERTY is set only
		// later, once the app's base URL is known.
		TDContentBuilder.resetFtAPIEndpoint();

		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// Visiting the index, signing in and calling /apikey, in this order, sets up the
			// signed-in session whose key the next index page carries.
			app.get("/heap-index.jsp");
			app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
			app.get("/apikey");
			HttpResponse<String> index = app.get("/heap-index.jsp");
			// Resolving "/" drops the page path, and removing the trailing slash leaves scheme,
			// host and port.
			String base = index.uri().resolve("/").toString().replaceFirst("/$", "");
			System.setProperty(TDContentBuilder.FT_SERVER_SYS_PROPERTY, base);

			// the form's action, its filled fields and its file field, as the browser sends them
			String page = index.body();
			Matcher action = Pattern.compile("<form [^>]*action=\"([^\"]+)\"").matcher(page);
			assertTrue(action.find(), page);
			Map<String, String> fields = new HashMap<>();
			// Matches only inputs whose attributes come in the order type, name, value; hidden and
			// text fields go into the posted fields.
			Matcher input = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
			while (input.find()) {
				fields.put(input.group(1), input.group(2));
			}
			Matcher file = Pattern.compile("<input type=\"file\" name=\"([^\"]+)\"").matcher(page);
			assertTrue(file.find(), page);
			HttpResponse<String> uploaded = app.postMultipart("/" + action.group(1), fields, file.group(1), "child.hprof",
					Files.readAllBytes(dump));

			// orElse("") turns a missing redirect into a failed assertion that prints the body.
			String shareLink = uploaded.headers().firstValue("Location").orElse("");
			assertTrue(shareLink.startsWith(base + "/my-heap-report.jsp?p="), shareLink + " " + uploaded.body());
			// The raw path and query keep the p value encoded as the link had it.
			HttpResponse<String> opened = app.get(URI.create(shareLink).getRawPath() + "?" + URI.create(shareLink).getRawQuery());
			assertTrue(opened.headers().firstValue("Location").orElse("").contains("heap-report2_0.jsp"), opened.body());
			String report = app.get("/heap-report2_0.jsp").body();
			assertTrue(report.contains("Heap dump analysis report"), report);
			String threads = report.substring(report.indexOf("<h2 id=\"threads\">"));
			assertTrue(threads.contains("To view complete thread analysis report") && threads.contains(base + "/"), threads);
		}
	}

	@Test
	void heapFormWithNoFileShowsTheServletsMessageOnTheErrorPage() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			app.get("/heap-index.jsp");
			app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
			app.get("/apikey");
			Matcher apiKey = Pattern.compile("name=\"apiKey\" value=\"([^\"]+)\"").matcher(app.get("/heap-index.jsp").body());
			assertTrue(apiKey.find());

			// An empty file name with no bytes must be refused. The servlet redirects to error.jsp
			// with its message in the query, which the page then shows.
			HttpResponse<String> refused = app.postMultipart("/hd-upload-web", Map.of("waitFor", "true", "apiKey", apiKey.group(1)), "file", "", new byte[0]);
			URI errorPage = URI.create(refused.headers().firstValue("Location").orElse(""));
			assertEquals("/error.jsp", errorPage.getPath());
			String page = app.get(errorPage.getRawPath() + "?" + errorPage.getRawQuery()).body();
			assertTrue(page.contains("is truncated: it ends at offset 0"), page);
		}
	}
}
