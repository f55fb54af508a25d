/*
 * Starts a local HTTP listener, built with AgentActionAPI, that plays the agent's Action API on a
 * free port. The servlet is pointed at it through request parameters, and the test then inspects
 * which requests the listener received. start and stop set and clear the uploadDir and whitelist
 * system properties around each test. start also creates the organisation folder under ycrash
 * beforehand.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.AgentActionAPI;

/**
 * Remote capture: the dashboard asks the agent on a whitelisted host, through its Action API
 * (stand-in), to capture, and answers the incident's report URL.
 */
class YCRemoteCaptureServletTest {

	@TempDir
	Path uploadDir;

	private AgentActionAPI agent;
	private int agentPort;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the listener take any free port, which getPort then reads back.
		agent = new AgentActionAPI(0);
		agentPort = agent.getPort();
		Files.createDirectories(uploadDir.resolve("ycrash").resolve("acme"));
		System.setProperty("uploadDir", uploadDir.toString());
		// A comma-separated list of hosts the servlet may contact. The loopback address is listed
		// but the name 'localhost' is not, and the refusal test relies on that.
		System.setProperty("whitelist", "10.0.0.9,127.0.0.1");
	}

	@AfterEach
	void stop() {
		agent.close();
		System.clearProperty("uploadDir");
		System.clearProperty("whitelist");
	}

	/**
	 * The CSRF header carries the mock session's ID, which the servlet accepts as the token.
	 * withCSRFToken false leaves the header off, which makes the servlet refuse the request.
	 */
	private JSONObject capture(String host, boolean withCSRFToken) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/remote-capture");
		request.setParameter("host", host);
		request.setParameter("port", String.valueOf(agentPort));
		request.setParameter("protocol", "http");
		request.setParameter("token", "PROCESS_HIGH_CPU");
		String sessionId = request.getSession().getId();
		if (withCSRFToken) {
			request.addHeader("yc-csrf-token", sessionId);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCRemoteCaptureServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void captureReachesTheAgentAndAnswersTheReportURL() throws Exception {
		JSONObject answer = capture("127.0.0.1", true);

		assertTrue(answer.getBoolean("status"), answer.toString());
		assertTrue(answer.getString("results").startsWith(AgentActionAPI.DASHBOARD + "/yc-report.jsp?ou=acme&de=127.0.0.1&app=yc&ts="),
				answer.getString("results"));
		// Exactly one call reaches the agent. Its JSON body holds the organisation-prefixed key, a
		// 'capture' action naming the token, and waitFor true.
		assertEquals(1, agent.getRequests().size());
		JSONObject payload = new JSONObject(agent.getRequests().get(0).body);
		assertTrue(payload.getString("key").startsWith("acme@"), payload.toString());
		assertEquals("capture PROCESS_HIGH_CPU", payload.getJSONArray("actions").getString(0));
		assertTrue(payload.getBoolean("waitFor"));
	}

	@Test
	void requestWithoutCSRFTokenOrToAnotherHostNeverReachesTheAgent() throws Exception {
		// A missing token, and a host name absent from the whitelist, are both refused before any
		// call is made, so the listener's request list stays empty.
		assertFalse(capture("127.0.0.1", false).getBoolean("status"));

		JSONObject answer = capture("localhost", true);
		assertFalse(answer.getBoolean("status"));
		assertTrue(answer.getString("message").contains("not whitelisted"));

		assertEquals(0, agent.getRequests().size());
	}

	@Test
	void unreachableAgentIsAFriendlyError() throws Exception {
		// Closing the listener first makes the connection fail. The servlet answers status false
		// with its fixed EXPECTION_MSG as the message.
		agent.close();
		JSONObject answer = capture("127.0.0.1", true);
		assertFalse(answer.getBoolean("status"));
		assertEquals(YCRemoteCaptureServlet.EXPECTION_MSG, answer.getString("message"));
	}
}
