/*
 * Each subclass starts serving as soon as super(port) returns. Every request is appended to the
 * shared list before answer() is called for it. close() stops the server without waiting.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the local stand-ins for outside HTTP servers (the agent's Action API, the monitoring
 * tools' APIs): an HTTP server on 127.0.0.1 that records every request and answers through
 * answer(). Port 0 takes a free port.
 */
public abstract class StandInServer implements AutoCloseable {

	/** One request as received. */
	public static class Request {
		public final String method;
		/** Path and query, as sent. */
		public final String uri;
		public final String authorization;
		public final Headers headers;
		public final String body;

		Request(String method, String uri, Headers headers, String body) {
			this.method = method;
			this.uri = uri;
			this.authorization = headers.getFirst("Authorization");
			this.headers = headers;
			this.body = body;
		}
	}

	/** An answer: HTTP status and JSON body. */
	public static class Answer {
		public final int status;
		public final String body;

		public Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new CopyOnWriteArrayList<>();

	protected StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
					exchange.getRequestHeaders(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(request);
			Answer answer = answer(request);
			byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(answer.status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * @return the answer to a request.
	 */
	protected abstract Answer answer(Request request);

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @return http://127.0.0.1:port
	 */
	public String getURL() {
		return "http://127.0.0.1:" + getPort();
	}

	/**
	 * @return the requests received so far, oldest first.
	 */
	public List<Request> getRequests() {
		return requests;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
