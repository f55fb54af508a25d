/*
 * Sends GET and POST calls through one shared HttpClient and returns the answer body as text. Both
 * public paths build a request with newRequest, which sets the time-out and the caller's headers,
 * then add their own headers on top. Both then go through send, which turns any status of 400 or
 * above into an IOException carrying the body.
 */
package com.renvalor.framework.connector;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

/**
 * Plain HTTP calls to outside APIs (monitoring tools, the agent's action API, the thread dump API).
 * A connection must open within 10 seconds and an answer arrive within 2 minutes.
 */
public class HTTPConnector {

	public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

	public static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(2);

	/**
	 * One client serves all calls and threads; HTTP/1.1 is forced, and NORMAL follows redirects
	 * except from https to http.
	 */
	private static final HttpClient s_client = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(CONNECT_TIMEOUT)
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/**
	 * Posts body to url with the given content type (none if null).
	 * @return the answer's body
	 * @throws IOException on a failure, a time-out or an answer with status 400 or above
	 */
	public static String postRequest(String url, String body, String contentType) throws IOException, InterruptedException {
		return postRequest(url, body, contentType, null);
	}

	/**
	 * Posts body to url with the given content type (none if null) and headers (may be null).
	 * @return the answer's body
	 * @throws IOException on a failure, a time-out or an answer with status 400 or above
	 */
	public static String postRequest(String url, String body, String contentType, Map<String, String> headers) throws IOException, InterruptedException {
		HttpRequest.Builder builder = newRequest(url, headers)
				.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
		if (contentType != null) {
			// Set after the caller's headers, so this replaces any Content-Type they carried.
			builder.setHeader("Content-Type", contentType);
		}
		return send(builder.build());
	}

	/**
	 * Gets url with the given headers (may be null), with basic authentication when user is not null.
	 * @return the answer's body
	 * @throws IOException on a failure, a time-out or an answer with status 400 or above
	 */
	public static String getRequest(String url, String user, String password, Map<String, String> headers) throws IOException, InterruptedException {
		HttpRequest.Builder builder = newRequest(url, headers).GET();
		if (user != null) {
			// A null password gives "user:"; e.g. user "a" and password "b" give "a:b", sent as
			// "Basic YTpi".
			String credentials = user + ":" + (password == null ? "" : password);
			builder.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return send(builder.build());
	}

	private static HttpRequest.Builder newRequest(String url, Map<String, String> headers) {
		// The 2-minute time-out runs until the answer's headers arrive and ends in
		// HttpTimeoutException, an IOException; URI.create throws IllegalArgumentException for a
		// malformed url.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(REQUEST_TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// setHeader replaces rather than adds, and the JDK refuses restricted names such
				// as Host with IllegalArgumentException.
				builder.setHeader(header.getKey(), header.getValue());
			}
		}
		return builder;
	}

	private static String send(HttpRequest request) throws IOException, InterruptedException {
		HttpResponse<String> response = s_client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Redirects are followed before this check, so a 3xx left unfollowed passes through with
		// its body.
		if (response.statusCode() >= 400) {
			throw new IOException("HTTP " + response.statusCode() + " from " + request.uri() + ": " + response.body());
		}
		return response.body();
	}
}
