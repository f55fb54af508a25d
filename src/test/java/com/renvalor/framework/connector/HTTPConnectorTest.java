package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Against a local server that echoes the request: method, content type, one header and body.
 */
class HTTPConnectorTest {

	private HttpServer server;

	private String base;

	@BeforeEach
	void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ exchange.getRequestHeaders().getFirst("Authorization") + "|" + body;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.createContext("/broken", exchange -> {
			byte[] bytes = "{\"error\":\"down\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(503, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void postSendsBodyContentTypeAndHeaders() throws Exception {
		assertEquals("POST|application/json|null|{\"a\":\"é\"}",
				HTTPConnector.postRequest(base + "/echo", "{\"a\":\"é\"}", "application/json"));
		// With no content type argument, the one among the headers is sent (NewRelic, ELK).
		assertEquals("POST|application/json|Api-Token t|q",
				HTTPConnector.postRequest(base + "/echo", "q", null, Map.of("Content-Type", "application/json", "Authorization", "Api-Token t")));
	}

	@Test
	void getSendsHeadersAndBasicAuthentication() throws Exception {
		assertEquals("GET|null|Api-Token t|", HTTPConnector.getRequest(base + "/echo", null, null, Map.of("Authorization", "Api-Token t")));
		assertEquals("GET|null|Basic dTpw|", HTTPConnector.getRequest(base + "/echo", "u", "p", null));
	}

	@Test
	void errorStatusAndUnreachableHostThrow() throws Exception {
		IOException error = assertThrows(IOException.class, () -> HTTPConnector.postRequest(base + "/broken", "x", "text"));
		assertTrue(error.getMessage().contains("503") && error.getMessage().contains("down"), error.getMessage());

		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		assertThrows(IOException.class, () -> HTTPConnector.getRequest("http://127.0.0.1:" + freePort + "/", null, null, null));
	}
}
