package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 reader and writer through S3ClientFactory against a configured endpoint on this machine:
 * a small in-test S3 (path-style requests only) keeps the objects in a map.
 */
class S3StorageTest {

	private static final String BUCKET = "gceasydumps";

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	private HttpServer server;

	/** "bucket/key" to content, sorted as S3 lists. */
	private final TreeMap<String, byte[]> objects = new TreeMap<>();

	/** "bucket/key" to the server-side encryption asked for at upload. */
	private final Map<String, String> encryption = new HashMap<>();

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
		StorageConfigurations.reload();
	}

	@AfterEach
	void stopS3() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		StorageConfigurations.reload();
		server.stop(0);
	}

	@Test
	void uploadsAreEncryptedAndReadBackUnpackingZip() throws Exception {
		StorageWriter writer = StorageUtil.getWriter();
		StorageReader reader = StorageUtil.getReader();

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("gc1.log"));
			out.write("one\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("gc2.log"));
			out.write("two\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(writer.upload(BUCKET, "shared/2024/3/7/--gc.zip--9-5-7", new ByteArrayInputStream(zip.toByteArray())));
		assertEquals("AES256", encryption.get(BUCKET + "/shared/2024/3/7/--gc.zip--9-5-7"));
		assertEquals(List.of("one", "two"), reader.readStorageFileContents(BUCKET, "shared/2024/3/7/--gc.zip--9-5-7"));

		Path file = Files.write(uploadDir.resolve("saml.xml"), "<properties/>".getBytes(StandardCharsets.UTF_8));
		assertTrue(writer.upload(BUCKET, "saml.xml", file.toFile()));
		try (InputStream in = reader.getStorageInputStream(BUCKET, "saml.xml")) {
			assertEquals("<properties/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(reader.doesObjectExist(BUCKET, "saml.xml"));
		assertFalse(reader.doesObjectExist(BUCKET, "missing.xml"));
		assertFalse(writer.upload("no-such-bucket", "a.txt", new ByteArrayInputStream(new byte[1])));
	}

	@Test
	void listsAndDeletesFolders() {
		StorageWriter writer = StorageUtil.getWriter();
		StorageReader reader = StorageUtil.getReader();
		for (String key : List.of("ycrash/", "ycrash/ou1/a-attendance-registry.txt", "ycrash/ou1/2024/gc.log",
				"ycrash/ou2/meta.txt", "ycrash-m3/x.txt")) {
			writer.upload(BUCKET, key, new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8)));
		}

		assertEquals(List.of("ycrash/ou1/2024/gc.log", "ycrash/ou1/a-attendance-registry.txt"), reader.listings(BUCKET, "ycrash/ou1/"));
		// the folder marker "ycrash/" and the sibling "ycrash-m3" are not entries of "ycrash"
		assertEquals(List.of("ycrash/ou1/", "ycrash/ou2/"), reader.listingsFirstLevel(BUCKET, "ycrash"));
		assertEquals(List.of("ycrash/ou1/a-attendance-registry.txt"), reader.listingFiles(BUCKET, "ycrash/ou1", "attendance"));

		reader.deleteFile(BUCKET, "ycrash/ou1");
		assertEquals(List.of(), reader.listings(BUCKET, "ycrash/ou1/"));
		assertTrue(reader.doesObjectExist(BUCKET, "ycrash/ou2/meta.txt"));
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		if (!path.startsWith(BUCKET)) {
			reply(exchange, 404, "<Error><Code>NoSuchBucket</Code></Error>", null);
		} else if (method.equals("PUT")) {
			if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
				body = unchunk(body);
			}
			objects.put(path, body);
			encryption.put(path, exchange.getRequestHeaders().getFirst("x-amz-server-side-encryption"));
			reply(exchange, 200, "", md5(body));
		} else if (method.equals("POST") && params.containsKey("delete")) {
			Matcher keys = Pattern.compile("<Key>([^<]*)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
			while (keys.find()) {
				objects.remove(BUCKET + "/" + keys.group(1));
			}
			reply(exchange, 200, "<DeleteResult></DeleteResult>", null);
		} else if (params.containsKey("list-type")) {
			reply(exchange, 200, list(params.getOrDefault("prefix", ""), params.get("delimiter")), null);
		} else if (!objects.containsKey(path)) {
			reply(exchange, 404, method.equals("HEAD") ? null : "<Error><Code>NoSuchKey</Code></Error>", null);
		} else {
			byte[] content = objects.get(path);
			exchange.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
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

	private String list(String prefix, String delimiter) {
		StringBuilder contents = new StringBuilder();
		TreeSet<String> prefixes = new TreeSet<>();
		int count = 0;
		for (String path : objects.keySet()) {
			String key = path.substring(BUCKET.length() + 1);
			if (!key.startsWith(prefix)) {
				continue;
			}
			int cut = delimiter == null ? -1 : key.indexOf(delimiter, prefix.length());
			if (cut >= 0) {
				prefixes.add(key.substring(0, cut + 1));
			} else {
				contents.append("<Contents><Key>").append(key).append("</Key><Size>").append(objects.get(path).length)
						.append("</Size></Contents>");
			}
			count++;
		}
		for (String p : prefixes) {
			contents.append("<CommonPrefixes><Prefix>").append(p).append("</Prefix></CommonPrefixes>");
		}
		return "<ListBucketResult><Name>" + BUCKET + "</Name><Prefix>" + prefix + "</Prefix><KeyCount>" + count
				+ "</KeyCount><IsTruncated>false</IsTruncated>" + contents + "</ListBucketResult>";
	}

	/** Strips the aws-chunked framing: "size;chunk-signature=...\r\n" data "\r\n", until size 0. */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0;
		while (true) {
			int end = indexOfCrLf(body, at);
			String header = new String(body, at, end - at, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
			if (size == 0) {
				return data.toByteArray();
			}
			data.write(body, end + 2, size);
			at = end + 2 + size + 2;
		}
	}

	private static int indexOfCrLf(byte[] body, int from) {
		for (int i = from; i < body.length - 1; i++) {
			if (body[i] == '\r' && body[i + 1] == '\n') {
				return i;
			}
		}
		throw new IllegalArgumentException("no chunk header");
	}

	private static void reply(HttpExchange exchange, int status, String xml, String etag) throws java.io.IOException {
		if (etag != null) {
			exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
		}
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
}
