package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The incident storage on S3: a storage configuration in uploadDir points the AWS SDK at a small
 * in-test S3 on this machine (path-style requests, objects kept in a map).
 */
class StoreManS3Test {

	private static final String BUCKET = "incidents";
	private static final String DIR = "ycrash/acme/2024/03/07/host1/shop/10-15-30/";

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	private HttpServer server;

	/** "bucket/key" to content. */
	private final Map<String, byte[]> objects = new TreeMap<>();

	@BeforeEach
	void startS3() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		String config = "{\"type\": \"s3\", \"endPointURL\": \"http://127.0.0.1:" + server.getAddress().getPort()
				+ "\", \"accessKey\": \"AK\", \"secretKey\": \"SK\", \"bucketName\": \"" + BUCKET + "\"}";
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), config.getBytes(StandardCharsets.UTF_8));
		reloadStorageConfigurations();
	}

	@AfterEach
	void stopS3() throws Exception {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		reloadStorageConfigurations();
		server.stop(0);
	}

	/** StorageConfigurations reads its file once; reload() is package-private for tests. */
	private static void reloadStorageConfigurations() throws Exception {
		Method reload = StorageConfigurations.class.getDeclaredMethod("reload");
		reload.setAccessible(true);
		reload.invoke(null);
	}

	private static MockHttpServletRequest request() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("ou", "acme");
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", "2024-03-07T10-15-30");
		return request;
	}

	@Test
	void incidentFilesAreKeysOfTheBucketAndTheFolderIsDeletedWhole() {
		StoreMan storeMan = StoreMan.getInstance(request());
		assertTrue(storeMan.isRemoteStorage());
		String dir = storeMan.computeStorageDir(request(), Workflow.RCA).toString();
		assertEquals(DIR, dir);

		storeMan.create(dir + "metadata.txt", Arrays.asList("hostName=host1", "appName=shop"));
		storeMan.createOrAppend(dir + "notes.txt", Arrays.asList("gcError=1"));
		storeMan.createOrAppend(dir + "notes.txt", Arrays.asList("tags=prod"));
		assertTrue(objects.containsKey(BUCKET + "/" + DIR + "metadata.txt"));
		assertEquals("host1", storeMan.readMetaData(dir).getHostName());
		assertEquals(1, storeMan.readNotes(dir).getGcError());
		assertEquals("prod", storeMan.readNotes(dir).getTags());
		assertEquals("yc-report.jsp?ou=acme&de=host1&app=shop&ts=2024-03-07T10-15-30", storeMan.transformToIncident(dir).getIncidentURL());

		storeMan.delete(dir);
		assertFalse(storeMan.getStorageHandler().doesFolderExist(dir));
		assertFalse(storeMan.doesFileExist(dir + "notes.txt"));
	}

	@Test
	void receivedArtefactsAreReportedFromTheBucket() throws Exception {
		String key = "s3-" + UUID.randomUUID();
		new APIAccessDAO().insert(12, key, 1000, 30, "127.0.0.1");
		String[][] artefacts = { { "meta", "hostName=host1\nappName=shop" },
				{ "df", "Filesystem     1K-blocks     Used Available Use% Mounted on\n/dev/vda       100000000 95000000   5000000  95% /" } };
		for (String[] artefact : artefacts) {
			MockHttpServletRequest request = request();
			request.setParameter("apiKey", key);
			request.setParameter("dt", artefact[0]);
			request.setContent(artefact[1].getBytes(StandardCharsets.UTF_8));
			new YCReceiverServlet().doProcess(request, new MockHttpServletResponse());
		}
		assertTrue(objects.containsKey(BUCKET + "/" + DIR + "df.txt"));
		assertTrue(objects.containsKey(BUCKET + "/ycrash/acme/2024/03/07/07-attendance-registry.txt"));

		YCrashResult result = ReportBuilder.build(request());
		assertEquals("host1", result.getMetaData().getHostName());
		assertEquals("/dev/vda", result.getDfDatas().get(0).getFileSystem());
		assertEquals(1, result.getNotes().getIC());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		if (!path.startsWith(BUCKET)) {
			reply(exchange, 404, "<Error><Code>NoSuchBucket</Code></Error>");
		} else if (method.equals("PUT")) {
			if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
				body = unchunk(body);
			}
			objects.put(path, body);
			exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
			reply(exchange, 200, "");
		} else if (method.equals("POST") && params.containsKey("delete")) {
			Matcher keys = Pattern.compile("<Key>([^<]*)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
			while (keys.find()) {
				objects.remove(BUCKET + "/" + keys.group(1));
			}
			reply(exchange, 200, "<DeleteResult></DeleteResult>");
		} else if (params.containsKey("list-type")) {
			reply(exchange, 200, list(params.getOrDefault("prefix", "")));
		} else if (!objects.containsKey(path)) {
			reply(exchange, 404, method.equals("HEAD") ? null : "<Error><Code>NoSuchKey</Code></Error>");
		} else {
			byte[] content = objects.get(path);
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			if (method.equals("HEAD")) {
				exchange.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, content.length);
				exchange.getResponseBody().write(content);
			}
			exchange.close();
		}
	}

	private String list(String prefix) {
		StringBuilder contents = new StringBuilder();
		int count = 0;
		for (Map.Entry<String, byte[]> object : objects.entrySet()) {
			String key = object.getKey().substring(BUCKET.length() + 1);
			if (key.startsWith(prefix)) {
				contents.append("<Contents><Key>").append(key).append("</Key><Size>").append(object.getValue().length).append("</Size></Contents>");
				count++;
			}
		}
		return "<ListBucketResult><Name>" + BUCKET + "</Name><Prefix>" + prefix + "</Prefix><KeyCount>" + count
				+ "</KeyCount><IsTruncated>false</IsTruncated>" + contents + "</ListBucketResult>";
	}

	/** Strips the aws-chunked framing: "size;chunk-signature=...\r\n" data "\r\n", until size 0. */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0;
		while (true) {
			int end = at;
			while (body[end] != '\r' || body[end + 1] != '\n') {
				end++;
			}
			String header = new String(body, at, end - at, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
			if (size == 0) {
				return data.toByteArray();
			}
			data.write(body, end + 2, size);
			at = end + 2 + size + 2;
		}
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		if (xml == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/xml");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
