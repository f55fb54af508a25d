package com.renvalor.ycrash.orchestrator.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.TestWebApp;
import com.renvalor.ycrash.api.YCAlertReceiverServlet;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;
import com.renvalor.ycrash.orchestrator.action.ActionAPIInvoker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.AgentActionAPI;
import standin.DynatraceAPI;
import standin.ElasticsearchAPI;
import standin.NewRelicAPI;
import standin.StandInServer;

/**
 * An alert pushed by each monitoring tool becomes capture actions that ActionAPIInvoker sends to
 * the agent's Action API (stand-in); the tools' own APIs are stand-ins too, named in
 * monitoring-tools.json.
 */
class AlertToCaptureTest {

	/**
	 * Taken from the request's apiKey parameter and expected unchanged as the key of every capture
	 * payload; its @ must be URL-encoded when it travels in a query string.
	 */
	private static final String API_KEY = "acme@key-1";

	@TempDir
	Path uploadDir;

	private AgentActionAPI agent;
	private DynatraceAPI dynatrace;
	private ElasticsearchAPI elasticsearch;
	private NewRelicAPI newRelic;
	private MockHttpServletRequest request;

	@BeforeEach
	void startStandIns() throws Exception {
		// Port 0 lets each server take a free port, which is read back through getPort or getURL
		// when monitoring-tools.json is written.
		agent = new AgentActionAPI(0);
		dynatrace = new DynatraceAPI(0, "dt-token");
		elasticsearch = new ElasticsearchAPI(0, "elk-token");
		newRelic = new NewRelicAPI(0, "nr-key");
		System.setProperty("uploadDir", uploadDir.toString());
		// The tool URLs carry the path prefix each transformer builds on: /graphql for New Relic,
		// and /e/env for Dynatrace, which reappears in the host lookup URI checked later.
		Files.writeString(uploadDir.resolve("monitoring-tools.json"), new JSONObject()
				.put("ycAgentPort", String.valueOf(agent.getPort())).put("ycAgentProtocol", "http")
				.put("newRelicApiUrl", newRelic.getURL() + "/graphql").put("newRelicApiKey", "nr-key")
				.put("dynatraceApiUrl", dynatrace.getURL() + "/e/env").put("dynatraceAuthToken", "dt-token")
				.put("elkApiUrl", elasticsearch.getURL()).put("elkAuthToken", "elk-token").toString());
		request = new MockHttpServletRequest("POST", "/alert");
		request.setParameter("apiKey", API_KEY);
	}

	@AfterEach
	void stopStandIns() {
		agent.close();
		dynatrace.close();
		elasticsearch.close();
		newRelic.close();
		System.clearProperty("uploadDir");
	}

	/** Sends every request and checks that the agent received exactly these captures. */
	private void assertAgentCaptures(List<ActionRequest> requests, String key, String... actions) {
		// The transformer must produce exactly one request per expected action before anything is
		// sent.
		assertEquals(actions.length, requests.size());
		for (ActionRequest actionRequest : requests) {
			ActionResponse response = ActionAPIInvoker.invoke(actionRequest);
			// Code 0 means the agent accepted the capture; the message explains a failure.
			assertEquals(0, response.getCode(), response.getMsg());
		}
		// The agent keeps received requests in arrival order, so actions[i] is compared with the
		// i-th request.
		assertEquals(actions.length, agent.getRequests().size());
		for (int i = 0; i < actions.length; i++) {
			StandInServer.Request received = agent.getRequests().get(i);
			assertEquals("/action", received.uri);
			JSONObject payload = new JSONObject(received.body);
			assertEquals(key, payload.getString("key"));
			assertEquals(actions[i], payload.getJSONArray("actions").getString(0));
			assertEquals(false, payload.getBoolean("waitFor"));
			// key, actions and waitFor are the only fields; the endpoint addresses the request but
			// stays out of its body.
			assertEquals(3, payload.length(), "the endpoint is not part of the payload");
		}
	}

	/** A New Relic alert finds its host through New Relic's API, named by newRelicApiUrl. */
	@Test
	void newRelicAlertPushedToTheReceiverIsCapturedByTheAgent() throws Exception {
		// Registers the entity GUID together with the address the New Relic API returns for it.
		newRelic.put("GUID-1", "127.0.0.1");
		String payload = "{\"severity\":\"CRITICAL\",\"current_state\":\"open\",\"account_id\":1,"
				+ "\"condition_name\":\"High CPU\",\"targets\":[{\"labels\":{\"entityGuid\":\"GUID-1\"}}]}";
		HttpResponse<String> response;
		// Goes through the whole web app: the receiver servlet chooses the transformer from its
		// SOURCE parameter and sends the capture itself, so the agent is checked directly instead
		// of through assertAgentCaptures; try-with-resources shuts the app down before the
		// assertions run.
		try (TestWebApp app = new TestWebApp(uploadDir)) {
			response = app.post("/yc-alert-receiver?" + YCAlertReceiverServlet.SOURCE + "=newrelic&apiKey="
					+ URLEncoder.encode(API_KEY, StandardCharsets.UTF_8), "application/json", payload.getBytes(StandardCharsets.UTF_8));
		}

		// The host lookup is a query filtered by the entityGuid taken from the labels of the
		// alert's targets.
		assertTrue(newRelic.getRequests().get(0).body.contains("entityGuid = 'GUID-1'"));
		assertEquals(1, agent.getRequests().size());
		JSONObject capture = new JSONObject(agent.getRequests().get(0).body);
		assertEquals(API_KEY, capture.getString("key"));
		assertEquals("capture PROCESS_HIGH_CPU", capture.getJSONArray("actions").getString(0));
		// The receiver answers with a JSON array of responses, and the first one carries code 0.
		assertEquals(0, new JSONArray(response.body()).getJSONObject(0).getInt("code"), response.body());

		// The same payload with its state changed from open to closed produces no request; the
		// transformer can also be called directly with the plain request.
		assertTrue(new NewRelicAlertSourceTransformer().buildActionRequest(request,
				Arrays.asList(payload.replace("open", "closed"))).isEmpty());
	}

	/**
	 * Without newRelicApiUrl New Relic's own API (NEW_RELIC_API) is asked: a proxy on this machine takes the
	 * request's CONNECT line and ends it there.
	 */
	@Test
	void newRelicWithoutApiUrlAsksNewRelicsOwnAPI() throws Exception {
		// Rewrites monitoring-tools.json with only the key, so no newRelicApiUrl is set and the
		// transformer falls back to NEW_RELIC_API.
		Files.writeString(uploadDir.resolve("monitoring-tools.json"), new JSONObject().put("newRelicApiKey", "nr-key").toString());
		// The ServerSocket acts as an HTTPS proxy that reads only the first line and never
		// answers, so the lookup cannot succeed.
		try (ServerSocket proxy = new ServerSocket(0)) {
			// These properties send HTTPS calls through that socket; finally clears them so later
			// tests connect directly.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
			// accept blocks, so it runs on another thread while getNewRelicIP runs on this one; an
			// exception is returned as text so it shows up in the compared value.
			CompletableFuture<String> connect = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = proxy.accept()) {
					return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				} catch (Exception e) {
					return e.toString();
				}
			});
			// When the lookup fails, getNewRelicIP returns an empty string instead of throwing.
			assertEquals("", NewRelicAlertSourceTransformer.getNewRelicIP("GUID-1", 1));
			// The CONNECT line shows the host and port the lookup was aimed at; the 10-second
			// limit keeps a missing connection from hanging the test.
			assertEquals("CONNECT api.newrelic.com:443 HTTP/1.1", connect.get(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	void prometheusFiringAlertCapturesUnlessResolved() {
		String firing = "{\"status\":\"firing\",\"labels\":{\"alertname\":\"HighCPU\",\"instance\":\"127.0.0.1:9100\"},"
				+ "\"annotations\":{\"summary\":\"CPU usage above 90%\"}}";
		// Prometheus wraps alerts in an alerts array; the host comes from the instance label,
		// whose port 9100 is replaced by the agent port from monitoring-tools.json, as the
		// endpoint check shows.
		List<ActionRequest> requests = new PrometheusAlertSourceTransformer().buildActionRequest(request,
				Arrays.asList("{\"alerts\":[" + firing + "]}"));
		assertEquals("http://127.0.0.1:" + agent.getPort() + "/action", requests.get(0).getEndpoint());
		assertAgentCaptures(requests, API_KEY, "capture PROCESS_HIGH_CPU");

		String resolved = firing.replace("firing", "resolved");
		// One resolved alert in the batch suppresses it all: the firing alert beside it produces
		// no request either.
		assertTrue(new PrometheusAlertSourceTransformer().buildActionRequest(request,
				Arrays.asList("{\"alerts\":[" + firing + "," + resolved + "]}")).isEmpty());
	}

	@Test
	void grafanaAlertingStateCapturesEachHostOnce() {
		// Both evalMatches name the same instance, yet only one capture is expected, so repeated
		// hosts are merged.
		String payload = "{\"state\":\"alerting\",\"title\":\"Memory pressure\",\"evalMatches\":["
				+ "{\"tags\":{\"instance\":\"127.0.0.1:9100\"}},{\"tags\":{\"instance\":\"127.0.0.1:9100\"}}]}";
		assertAgentCaptures(new GrafanaAlertSourceTransformer().buildActionRequest(request, Arrays.asList(payload)),
				API_KEY, "capture PROCESS_HIGH_MEMORY");

		// Any state other than alerting, here ok, produces nothing.
		assertTrue(new GrafanaAlertSourceTransformer().buildActionRequest(request,
				Arrays.asList(payload.replace("alerting", "ok"))).isEmpty());
	}

	@Test
	void dynatraceOpenProblemResolvesTheHostThroughItsAPI() {
		// The impacted process group instance is looked up first; its isProcessOf relationship
		// names the host, and the host's publicIp is the address used, which makes two API calls.
		dynatrace.put("PROCESS_GROUP_INSTANCE-1", "{\"entityId\":\"PROCESS_GROUP_INSTANCE-1\",\"fromRelationships\":{\"isProcessOf\":[\"HOST-1\"]}}")
				.put("HOST-1", "{\"entityId\":\"HOST-1\",\"publicIp\":\"127.0.0.1\"}");
		String payload = "{\"State\":\"OPEN\",\"ProblemTitle\":\"Memory saturation\","
				+ "\"ImpactedEntities\":[{\"type\":\"PROCESS_GROUP_INSTANCE\",\"entity\":\"PROCESS_GROUP_INSTANCE-1\"}]}";
		assertAgentCaptures(new DynatraceAlertSourceTransformer().buildActionRequest(request, Arrays.asList(payload)),
				API_KEY, "capture PROCESS_HIGH_MEMORY");
		// The second call is the host lookup under the configured /e/env prefix.
		assertEquals(2, dynatrace.getRequests().size());
		assertEquals("/e/env/api/v1/entity/infrastructure/hosts/HOST-1", dynatrace.getRequests().get(1).uri);

		// A problem in RESOLVED state produces nothing.
		assertTrue(new DynatraceAlertSourceTransformer().buildActionRequest(request,
				Arrays.asList(payload.replace("OPEN", "RESOLVED"))).isEmpty());
	}

	@Test
	void elkAlertResolvesVMsThroughMetricbeatAndTakesPodIPs() {
		// Maps the VM id web01 to the address that the search returns.
		elasticsearch.put("web01", "127.0.0.1");
		String vmAlert = "{\"alert\":{\"state\":\"alert\",\"id\":\"web01\",\"reason\":\"CPU usage is 95%\"}}";
		// A VM alert carries only an id, so the transformer sends exactly one search whose body
		// names that id.
		List<ActionRequest> requests = new ELKAlertSourceTransformer().buildActionRequest(request, Arrays.asList(vmAlert));
		assertEquals(1, elasticsearch.getRequests().size());
		assertTrue(elasticsearch.getRequests().get(0).body.contains("\"web01\""));

		// A Kubernetes alert carries the pod address itself, under kubernetes.pod.ip in each hit's
		// _source.
		String k8sAlert = "{\"message\":\"pod memory high\",\"hits\":[{\"_source\":{\"kubernetes\":{\"pod\":{\"ip\":\"127.0.0.1\"}}}}]}";
		requests.addAll(new ELKAlertSourceTransformer().buildActionRequest(request, Arrays.asList(k8sAlert)));
		// Joining both lists lets one check cover them in order: the VM alert's CPU capture, then
		// the pod's memory capture.
		assertAgentCaptures(requests, API_KEY, "capture PROCESS_HIGH_CPU", "capture PROCESS_HIGH_MEMORY");

		// The replace changes the state from alert to ok, and only the alert state leads to a
		// capture.
		assertTrue(new ELKAlertSourceTransformer().buildActionRequest(request,
				Arrays.asList(vmAlert.replace("\"alert\",", "\"ok\","))).isEmpty());
	}

	@Test
	void unreachableAgentGivesCodeMinusOne() throws Exception {
		ActionRequest actionRequest = new ActionRequest();
		// The socket exists only to get a free port and is closed at once, so nothing listens on
		// the endpoint when invoke runs.
		try (ServerSocket socket = new ServerSocket(0)) {
			actionRequest.setEndpoint("http://127.0.0.1:" + socket.getLocalPort() + "/action");
		}
		actionRequest.setKey(API_KEY);
		actionRequest.setActions(Arrays.asList("capture PROCESS_UNKNOWN"));
		actionRequest.setWaitFor(Boolean.FALSE);
		// A failed connection is reported as code -1 in the response instead of an exception.
		assertEquals(-1, ActionAPIInvoker.invoke(actionRequest).getCode());
	}

	@Test
	void noOpSourceTakesNoAction() {
		// The no-op transformer ignores the payload and returns an empty list.
		assertTrue(new NoOpAlertSourceTransformer().buildActionRequest(request, Arrays.asList("{}")).isEmpty());
	}
}
