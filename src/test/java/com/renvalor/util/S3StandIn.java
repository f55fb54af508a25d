package com.renvalor.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small S3 on this machine for the tests: path-style PUT, GET, HEAD, list (v2, with delimiter)
 * and multi-object delete, objects kept in a map by "bucket/key". Starting it points uploadDir at
 * the given folder and writes storage.json there, so that the program's storage classes use it;
 * stop() undoes both.
 */
public class S3StandIn {

	/** "bucket/key" to content, sorted as S3 lists. */
	public final TreeMap<String, byte[]> objects = new TreeMap<>();

	/** "bucket/key" to the server-side encryption asked for at upload. */
	public final Map<String, String> encryption = new HashMap<>();

	private final List<String> buckets;
	private final Path uploadDir;
	private final String savedUploadDir;
	private final HttpServer server;

	/**
	 * Serves the buckets named; the first is the configured one.
	 */
	public S3StandIn(Path uploadDir, String... buckets) throws IOException {
		this.buckets = Arrays.asList(buckets);
		this.uploadDir = uploadDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		String config = "{\"type\": \"s3\", \"endPointURL\": \"http://127.0.0.1:" + server.getAddress().getPort()
				+ "\", \"accessKey\": \"AK\", \"secretKey\": \"SK\", \"bucketName\": \"" + buckets[0] + "\"}";
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), config.getBytes(StandardCharsets.UTF_8));
		reload();
	}

	/**
	 * Removes storage.json, puts uploadDir back and stops the server.
	 */
	public void stop() throws IOException {
		Files.deleteIfExists(uploadDir.resolve(StorageConfigurations.FILE_NAME));
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		reload();
		server.stop(0);
	}

	private static void reload() {
		AppOffering.resetIsRemoteStorage();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
		String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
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
		if (!buckets.contains(bucket)) {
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
				objects.remove(bucket + "/" + keys.group(1));
			}
			reply(exchange, 200, "<DeleteResult></DeleteResult>", null);
		} else if (params.containsKey("list-type")) {
			reply(exchange, 200, list(bucket, params.getOrDefault("prefix", ""), params.get("delimiter")), null);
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

	private String list(String bucket, String prefix, String delimiter) {
		StringBuilder contents = new StringBuilder();
		TreeSet<String> prefixes = new TreeSet<>();
		int count = 0;
		for (String path : objects.keySet()) {
			if (!path.startsWith(bucket + "/")) {
				continue;
			}
			String key = path.substring(bucket.length() + 1);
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
		return "<ListBucketResult><Name>" + bucket + "</Name><Prefix>" + prefix + "</Prefix><KeyCount>" + count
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

	private static void reply(HttpExchange exchange, int status, String xml, String etag) throws IOException {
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
