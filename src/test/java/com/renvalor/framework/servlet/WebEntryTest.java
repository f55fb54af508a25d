package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.framework.connector.JDBCConnector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The door of the web app, as web.xml joins its filters, behind the licence guard: API calls by
 * apiKey need no session, pages that need a user do, a bundle upload names its own incident, and
 * the sign-in stand-in page signs a user in for the pages that need one.
 */
class WebEntryTest {

	@TempDir
	Path uploadDir;

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	private final String apiKey = "web-entry-" + userId;
	private final String email = "web-entry" + userId + "@acme.example";

	private TestWebApp app;

	@BeforeEach
	void start() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		new APIAccessDAO().insert(userId, apiKey, 100, 30, "127.0.0.1");
		app = new TestWebApp(uploadDir);
	}

	@AfterEach
	void stop() throws Exception {
		app.close();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement keys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?");
				PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			keys.setInt(1, userId);
			keys.execute();
			users.setString(1, email);
			users.execute();
		}
	}

	private static byte[] resource(String name) throws Exception {
		try (InputStream in = WebEntryTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	void apiCallByKeyNeedsNoSessionButAUserPageDoes() throws Exception {
		HttpResponse<String> answer = app.post("/analyzeGC?apiKey=" + apiKey, "text/plain", resource("/gc/classic-parallel.log"));
		assertEquals(5, new JSONObject(answer.body()).getJSONObject("gcStatistics").getInt("totalGCCount"), answer.body());

		HttpResponse<String> page = app.get("/apikey");
		assertTrue(page.body().contains("session has expired"), page.body());
	}

	@Test
	void bundleZipPostedAsItsFormSendsItIsStored() throws Exception {
		app.get("/gc-index.jsp");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("bundle/top.out"));
			out.write(resource("/ycrash/top.txt"));
		}
		HttpResponse<String> answer = app.postMultipart("/bundle-upload",
				Map.of("yc-csrf-token", app.sessionId(), "apiKey", apiKey, "tags", "prod"), "bundleFile", "bundle.zip",
				zip.toByteArray());

		JSONObject json = new JSONObject(answer.body());
		assertTrue(json.getBoolean("status"), answer.body());
		try (var files = Files.walk(uploadDir)) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("top")), "top output stored");
		}
	}

	@Test
	void signInThroughTheStandInPageOpensTheAPIKeyPage() throws Exception {
		assertTrue(app.get("/apikey").body().contains("gc-signin-modal.jsp"));
		HttpResponse<String> signedIn = app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
		assertTrue(signedIn.body().contains("Signed in"), signedIn.body());

		int newUserId = new UserDAO().selectByEmail(email).getUserId();
		try {
			String page = app.get("/apikey").body();
			assertTrue(page.contains(new APIAccessDAO().selectAPIAccessByUserId(newUserId).getApiKey()), page);
		} finally {
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement keys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
				keys.setInt(1, newUserId);
				keys.execute();
			}
		}
	}
}
