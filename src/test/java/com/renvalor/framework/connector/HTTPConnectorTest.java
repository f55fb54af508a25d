/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it afterwards. Its
 * /broken context always answers 503 with a small JSON error body. The test posts there through
 * HTTPConnector.postRequest and requires an IOException whose message carries both the status code
 * and the body text, so an error reply is never returned as if it were data.
 */
package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Against a local server whose answer is an error: the monitoring tools' calls must not take it for data.
 */
class HTTPConnectorTest {

	private HttpServer server;

	private String base;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick any free port, so the server never clashes with one already
		// in use.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/broken", exchange -> {
			byte[] bytes = "{\"error\":\"down\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(503, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The URL is built from the bound address because the real port is known only after
		// create.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void errorStatusThrowsWithStatusAndBody() throws Exception {
		IOException error = assertThrows(IOException.class, () -> HTTPConnector.postRequest(base + "/broken", "x", "text"));
		assertTrue(error.getMessage().contains("503") && error.getMessage().contains("down"), error.getMessage());
	}
}
