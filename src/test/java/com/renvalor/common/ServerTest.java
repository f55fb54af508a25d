/*
 * Starts the embedded Jetty server on a free port and sends one plain HTTP GET to /apikey. It then
 * checks that the answer is a 200 whose body mentions the licence, so the licence guard answers a
 * mapped path.
 */
package com.renvalor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

/**
 * The start serves the web app over HTTP, and the licence guard answers every request.
 */
class ServerTest {

	@Test
	void startServesMappedPathBehindLicenceGuard() throws Exception {
		// Set before Server.start so the started app sees a fresh temporary upload directory.
		System.setProperty("uploadDir", Files.createTempDirectory("upload").toString());
		// Port 0 lets the system choose a free port; the real one is read back from the first
		// connector.
		org.eclipse.jetty.server.Server server = Server.start(0);
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/apikey")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("license"), response.body());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
