/*
 * Starts the web app over a temporary uploadDir, opens a session, signs in and requests the GC and
 * thread dump report URLs, each a ReportURL prefix followed by the incident query. Nothing is
 * stored for that incident, so each loader is expected to answer with its report's no-data
 * message. The finally block restores the earlier uploadDir and deletes the user, whether or not
 * the assertions pass.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.ycrash.report.ReportURL;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GC and thread dump report loaders, at the paths ReportURL names, for an incident without
 * those artefacts: each lands on the no-data page of its report. (An incident with them opens its
 * reports in YCReceiverServletTest.)
 */
class ReportLoaderGCFTServletTest {

	@TempDir
	Path uploadDir;

	@Test
	void loaderWithoutDataLandsOnTheNoDataPage() throws Exception {
		String savedUploadDir = System.getProperty("uploadDir");
		// Set before the web app starts, and restored in finally, because the property is shared
		// by the whole JVM.
		System.setProperty("uploadDir", uploadDir.toString());
		String email = "loader" + UUID.randomUUID() + "@acme.example";
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// a session first (the index page opens one), then the sign-in stand-in page
			app.get("/gc-index.jsp");
			app.postForm("/gc-signin-modal.jsp", Map.of("email", email));
			// No file is ever written for this incident, so both loaders find no data.
			String incident = "ou=acme&de=host2&app=shop&ts=2024-03-07T10-15-30";

			HttpResponse<String> gc = app.get("/" + ReportURL.gc.getUrlPrefix() + incident);
			// A missing artefact still gives status 200 with a message page, not an error status.
			assertEquals(200, gc.statusCode());
			assertTrue(gc.body().contains("This incident has no GC data."), gc.body());
			HttpResponse<String> td = app.get("/" + ReportURL.threadDump.getUrlPrefix() + incident);
			assertTrue(td.body().contains("This incident has no thread dump data."), td.body());
		} finally {
			if (savedUploadDir == null) {
				System.clearProperty("uploadDir");
			} else {
				System.setProperty("uploadDir", savedUploadDir);
			}
			// The random email makes this row the test's own, so deleting by email removes only
			// it.
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement users = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
				users.setString(1, email);
				users.execute();
			}
		}
	}
}
