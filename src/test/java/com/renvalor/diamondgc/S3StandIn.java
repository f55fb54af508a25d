package com.renvalor.diamondgc;

import com.renvalor.util.AppOffering;
import com.renvalor.util.StorageConfigurations;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small S3 on this machine for the GC tests: path-style PUT, GET and HEAD of objects, kept in a
 * map by "bucket/key". start() writes storage.json into the upload folder so that the program's
 * storage classes use it.
 */
public class S3StandIn {

	public static final String BUCKET = "gceasydumps";

	/** "bucket/key" to content. */
	public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

	private HttpServer server;

	public void start(Path uploadDir) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		String config = "{\"type\": \"s3\", \"endPointURL\": \"http://127.0.0.1:" + server.getAddress().getPort()
				+ "\", \"accessKey\": \"AK\", \"secretKey\": \"SK\", \"bucketName\": \"" + BUCKET + "\"}";
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), config.getBytes(StandardCharsets.UTF_8));
		reloadStorageConfigurations();
	}

	/**
	 * Removes storage.json again and stops the server.
	 */
	public void stop(Path uploadDir) throws Exception {
		Files.deleteIfExists(uploadDir.resolve(StorageConfigurations.FILE_NAME));
		reloadStorageConfigurations();
		server.stop(0);
	}

	/** StorageConfigurations keeps what it read; its reload is package-private. */
	private static void reloadStorageConfigurations() throws Exception {
		Method reload = StorageConfigurations.class.getDeclaredMethod("reload");
		reload.setAccessible(true);
		reload.invoke(null);
		AppOffering.resetIsRemoteStorage();
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		if (method.equals("PUT")) {
			if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
				body = unchunk(body);
			}
			objects.put(path, body);
			exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
			exchange.sendResponseHeaders(200, -1);
		} else if (!objects.containsKey(path)) {
			exchange.sendResponseHeaders(404, -1);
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
		}
		exchange.close();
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
}
