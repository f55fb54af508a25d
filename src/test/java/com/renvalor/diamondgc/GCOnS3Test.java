/*
 * Runs two S3 paths of the GC app end to end against a local S3 server that each test starts over
 * a temporary directory. In the first, a log is posted straight to the bucket with the home page's
 * own S3 form fields and then analysed through the progress page. In the second, an API call must
 * store its graphs as PNG images in the graph bucket. TestWebApp serves the app and S3ProxyServer
 * holds both buckets. After each test, S3 is stopped and the API user's report and key rows are
 * deleted.
 */
package com.renvalor.diamondgc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.TestWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.diamondgc.api.GraphAPIJFreeChartResponseBuilder;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.S3ProxyServer;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GC jobs on S3 storage, through the web app behind the licence guard, with the served S3 server
 * (s3proxy) that storage.json names: a log uploaded straight to the bucket from the home page's S3
 * form and analysed through gc-s3-progress.jsp, and the API's graphs rendered into the graph bucket.
 * storage.json is read once, so this class runs in a JVM of its own (pom.xml's storage-tests).
 * classic-parallel.log: 5 GCs.
 */
class GCOnS3Test {

	/** The bucket the storage configuration names. */
	private static final String S3_BUCKET = "gceasydumps";

	/**
	 * Shared by the S3 server and the web app; JUnit creates a fresh directory for each test.
	 */
	@TempDir
	Path uploadDir;

	private S3ProxyServer s3;

	/**
	 * Set only by the graph test; the clean-up deletes the report and key rows of this id.
	 */
	private int apiUserId;

	@BeforeEach
	void startS3() throws Exception {
		// Headless mode lets chart rendering run without a display.
		System.setProperty("java.awt.headless", "true");
		s3 = new S3ProxyServer(uploadDir, S3_BUCKET, GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET);
	}

	@AfterEach
	void stopS3() throws Exception {
		s3.stop();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement reports = cxn.prepareStatement("DELETE FROM gc_report WHERE user_id = ?");
				PreparedStatement keys = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
			reports.setInt(1, apiUserId);
			reports.execute();
			keys.setInt(1, apiUserId);
			keys.execute();
		}
	}

	/**
	 * Reads the bundled sample log afresh on each call; it is both uploaded and compared byte for
	 * byte with what S3 stored.
	 */
	private static byte[] log() throws IOException {
		try (InputStream in = GCOnS3Test.class.getResourceAsStream("/gc/classic-parallel.log")) {
			return in.readAllBytes();
		}
	}

	/** Opens gc-s3-progress.jsp for the key and runs its script: it posts the key, then opens the page the answer names. */
	private static String openS3ProgressPage(TestWebApp app, String key) throws Exception {
		// URL-encoding keeps the literal %41 in the key from being decoded on the way to the page.
		String progress = app.get("/" + GCEasyS3FormBuilder.SUCCESS_URL_PATH + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)).body();
		// Takes the page's first inline script; DOTALL lets the match span lines.
		Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(progress);
		assertTrue(script.find(), progress);
		// The script runs with stubs: location is an empty object, and fetch logs its URL and body
		// on two lines and returns a promise that never settles, so nothing navigates; post[0] is
		// then the URL and post[1] the form body.
		String[] post = TestWebApp.runScript("var location = {}; function fetch(url, init) { console.log(url); console.log(init.body.toString());"
				+ " return new Promise(function () {}); }" + script.group(1)).split("\n");
		// The body of the answer is taken as the path of the page to open next.
		String named = app.post("/" + post[0], "application/x-www-form-urlencoded", post[1].getBytes(StandardCharsets.UTF_8)).body();
		return app.get("/" + named).body();
	}

	@Test
	void logUploadedStraightToS3IsAnalysed() throws Exception {
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// the home page's S3 form, posted to the bucket as s3Upload() has the browser do it
			String home = app.get("/gc-index.jsp").body();
			Map<String, String> fields = new LinkedHashMap<>();
			// Collects every hidden input's name and value in page order, which the LinkedHashMap
			// keeps for the multipart post.
			Matcher hidden = Pattern.compile("<input type=\"hidden\" id=\"[^\"]*\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(home);
			while (hidden.find()) {
				fields.put(hidden.group(1), hidden.group(2));
			}
			// The form's key holds a ${filename} placeholder, filled in the way the browser would;
			// the % in the name checks that it survives unchanged.
			String key = fields.get("key").replace("${filename}", "s3gc%41.log");
			fields.put("key", key);
			Matcher bucketURL = Pattern.compile("fetch\\('([^']*)'").matcher(home);
			assertTrue(bucketURL.find(), home);
			// The bucket URL in the page's fetch call must be the local S3 server's endpoint
			// followed by the bucket.
			assertEquals(s3.endPointURL() + "/" + S3_BUCKET, bucketURL.group(1));
			HttpResponse<String> stored = app.postMultipartTo(URI.create(bucketURL.group(1)), fields, "file", "s3gc%41.log", log());
			assertEquals(204, stored.statusCode(), stored.body());
			// The stored object must equal the uploaded log byte for byte.
			assertArrayEquals(log(), s3.object(S3_BUCKET, key));

			// then to the success URL, whose page's script posts the key to /diamond-gc-s3-process and opens the page named
			assertTrue(fields.get("success_action_redirect").endsWith("/" + GCEasyS3FormBuilder.SUCCESS_URL_PATH));
			String page = openS3ProgressPage(app, key);
			// The result page must show the file name unchanged and the sample's 5 GCs.
			assertTrue(page.contains("File: s3gc%41.log") && page.contains("<th>Total GC count</th><td>5</td>"), page);
			// A key with no object behind it ends on the failed-upload message.
			assertTrue(openS3ProgressPage(app, key + "-missing").contains(UserErrorUtil.FAILED_TO_UPLOAD_YOUR_GC_FILE));
		}
	}

	@Test
	void graphsAreRenderedToPngImagesInTheGraphBucket() throws Exception {
		// A random id from 1,000,000 to 1,999,999,999 for the API user, kept in the field so the
		// clean-up removes its key and reports.
		apiUserId = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
		String apiKey = "gc-api-" + UUID.randomUUID();
		new APIAccessDAO().insert(apiUserId, apiKey, 1000, 30, "127.0.0.1");
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			// The raw log is posted as text/plain, with the key in the query.
			HttpResponse<String> answer = app.post("/analyzeGC?graphs=true&apiKey=" + apiKey, "text/plain", log());
			GCEasyJSONResponse response = new Gson().fromJson(answer.body(), GCEasyJSONResponse.class);

			String heapAfter = response.getGraphs().getHeapAfterGCGraph();
			// Each graph link is the graph domain followed by an object key under shared/, so
			// cutting off the domain yields the key in the graph bucket.
			assertTrue(heapAfter.startsWith(GraphAPIJFreeChartResponseBuilder.GRAPAH_IMG_S3_DOMAIN + "shared/"), answer.body());
			assertTrue(heapAfter.endsWith(".png"), heapAfter);
			assertNotNull(response.getGraphs().getGcPauseDurationGCGraph());
			byte[] image = s3.object(GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET,
					heapAfter.substring(GraphAPIJFreeChartResponseBuilder.GRAPAH_IMG_S3_DOMAIN.length()));
			assertNotNull(image, heapAfter);
			// A PNG file starts with the byte 0x89 followed by the letters PNG.
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(image, 4));
		}
	}
}
