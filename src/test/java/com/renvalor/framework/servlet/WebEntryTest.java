/*
 * Boots the whole web app in a TestWebApp over a temporary uploadDir and drives it over HTTP, with
 * the app's cookie store acting as the browser. Before each test an API key with room for 100
 * calls is inserted for a negative user id. After each test the app is closed, then that key, any
 * key belonging to the user with the test email, and that user row are deleted, in that order,
 * because the second delete finds its keys through the user row. The tests show three things. An
 * apiKey alone is enough for /analyzeGC, while /apikey without sign-in gets the expired-session
 * page. The upload form posts a zip whose contents end up under uploadDir. Every sign-in page
 * signs in a fresh browser.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The door of the web app, as web.xml joins its filters, behind the licence guard: API calls by
 * apiKey need no session, pages that need a user do, the bundle form posts an incident, and the
 * sign-in stand-in page signs a user in for the pages that need one.
 */
class WebEntryTest {

	@TempDir
	Path uploadDir;

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	private final String apiKey = "web-entry-" + userId;
	/**
	 * The email embeds the same id, so repeated runs create distinct users, and cleanup can find
	 * them by email.
	 */
	private final String email = "web-entry" + userId + "@acme.example";

	private TestWebApp app;

	@BeforeEach
	void start() throws Exception {
		// Set before TestWebApp starts, so uploads land in the directory the bundle test walks
		// afterwards.
		System.setProperty("uploadDir", uploadDir.toString());
		new APIAccessDAO().insert(userId, apiKey, 100, 30, "127.0.0.1");
		app = new TestWebApp(uploadDir);
	}

	@AfterEach
	void stop() throws Exception {
		app.close();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement keys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?");
				PreparedStatement userKeys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id IN (SELECT user_id FROM user WHERE email = ?)");
				PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			keys.setInt(1, userId);
			keys.execute();
			userKeys.setString(1, email);
			userKeys.execute();
			users.setString(1, email);
			users.execute();
		}
	}

	private static byte[] resource(String name) throws Exception {
		try (InputStream in = WebEntryTest.class.getResourceAsStream(name)) {
			// Names are absolute classpath paths such as /gc/classic-parallel.log; a missing
			// resource gives a null stream and fails here.
			return in.readAllBytes();
		}
	}

	@Test
	void apiCallByKeyNeedsNoSessionButAUserPageDoes() throws Exception {
		HttpResponse<String> answer = app.post("/analyzeGC?apiKey=" + apiKey, "text/plain", resource("/gc/classic-parallel.log"));
		// The body is passed as the assertion message, so a failed parse or a wrong count shows
		// the whole reply.
		assertEquals(5, new JSONObject(answer.body()).getJSONObject("gcStatistics").getInt("totalGCCount"), answer.body());

		HttpResponse<String> page = app.get("/apikey");
		// Same browser, but nobody has signed in: the key grants API access only, not a session
		// user.
		assertTrue(page.body().contains("session has expired"), page.body());
	}

	@Test
	void bundleZipPostedThroughItsFormIsStored() throws Exception {
		// a signed-in user with an API key (the API key page makes it) opens the form
		app.get("/gc-index.jsp");
		app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
		app.get("/apikey");
		String form = app.get("/yc-dashboard-upload-incident.jsp").body();

		// The form action and hidden fields are read from the rendered page rather than
		// hard-coded, so the post carries whatever the page generated for this user.
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\" enctype=\"multipart/form-data\">").matcher(form);
		assertTrue(action.find(), form);
		Map<String, String> fields = new HashMap<>();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form);
		while (hidden.find()) {
			fields.put(hidden.group(1), hidden.group(2));
		}
		assertTrue(form.contains("<input type=\"file\" name=\"bundleFile\" required>"), form);
		assertTrue(form.contains("<input type=\"text\" name=\"tags\">"), form);
		fields.put("tags", "prod");

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("bundle/top.out"));
			out.write(resource("/ycrash/top.txt"));
		}
		// The action is relative, hence the added leading slash.
		HttpResponse<String> answer = app.postMultipart("/" + action.group(1), fields, "bundleFile", "bundle.zip", zip.toByteArray());

		JSONObject json = new JSONObject(answer.body());
		assertTrue(json.getBoolean("status"), answer.body());
		try (var files = Files.walk(uploadDir)) {
			// After the upload, a file named top.txt must exist somewhere under uploadDir, even
			// though the zip entry was named top.out.
			assertTrue(files.anyMatch(f -> f.getFileName().toString().equals("top.txt")), "top output stored");
		}
	}

	@Test
	void aFreshBrowserSignsInOnEachSignInPageAndOpensTheUserPages() throws Exception {
		// With no sign-in, a progress page reports an expired session, and /apikey points to the
		// gc sign-in page.
		assertTrue(app.get("/gc-easy-progress.jsp").body().contains("session has expired"));
		assertTrue(app.get("/apikey").body().contains("gc-signin-modal.jsp"));
		for (String signIn : new String[] { "/gc-signin-modal.jsp", "/ft-signin-modal.jsp", "/heap-signin-modal.jsp", "/yc-signin.jsp" }) {
			// Clearing the cookies makes each round start as a fresh browser, without the session
			// of the previous sign-in.
			app.cookies.getCookieStore().removeAll();
			assertTrue(app.get(signIn).body().contains("<form method=\"post\">"), signIn);
			HttpResponse<String> signedIn = app.postForm(signIn, Map.of("email", email));
			assertTrue(signedIn.body().contains("Signed in"), signedIn.body());

			// The user is looked up by email so the key that the /apikey page shows can be
			// compared with the stored one and then removed.
			int newUserId = new UserDAO().selectByEmail(email).getUserId();
			try {
				String index = app.get("/gc-index.jsp").body();
				assertFalse(index.contains("session has expired"), index);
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
}
