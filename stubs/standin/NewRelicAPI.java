/*
 * Serves the NerdGraph NRQL query from an in-memory map of guids to IPs, which put() fills.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for New Relic's NerdGraph API (POST &lt;newRelicApiUrl&gt; with {"query", "variables"},
 * header "API-Key: &lt;key&gt;"), which the New Relic alert transformer calls with the NRQL query
 * "SELECT ipV4Address FROM NetworkSample WHERE entityGuid = '&lt;guid&gt;' ..." to find the IP of an
 * alerting entity. Answers the address put() for the guid in the query as one NRQL result; no
 * results for an unknown guid, 401 for another key.
 * Run alone: java standin.NewRelicAPI &lt;port&gt; &lt;key&gt; [&lt;guid&gt;=&lt;ip&gt; ...].
 */
public class NewRelicAPI extends StandInServer {

	private static final Pattern ENTITY_GUID = Pattern.compile("entityGuid = '([^']*)'");

	private final String key;
	private final Map<String, String> ips = new ConcurrentHashMap<>();

	public NewRelicAPI(int port, String key) throws IOException {
		super(port);
		this.key = key;
	}

	/**
	 * Makes the entity's network sample carry this address (ipV4Address, e.g. "127.0.0.1").
	 */
	public NewRelicAPI put(String entityGuid, String ip) {
		ips.put(entityGuid, ip);
		return this;
	}

	@Override
	protected Answer answer(Request request) {
		if (!key.equals(request.headers.getFirst("API-Key"))) {
			return new Answer(401, "{\"errors\": [{\"message\": \"Invalid API key\"}]}");
		}
		// Only the first "entityGuid = '...'" found in the raw body is read, and the rest of the
		// NRQL is never run, whereas NerdGraph runs the whole query.
		Matcher guid = ENTITY_GUID.matcher(request.body);
		if (!"POST".equals(request.method) || !guid.find()) {
			return new Answer(400, "{\"errors\": [{\"message\": \"not a NetworkSample query by entityGuid\"}]}");
		}
		String ip = ips.get(guid.group(1));
		String results = ip == null ? "[]" : "[{\"ipV4Address\": \"" + ip + "\"}]";
		return new Answer(200, "{\"data\": {\"actor\": {\"account\": {\"nrql\": {\"results\": " + results + "}}}}}");
	}

	public static void main(String[] args) throws IOException {
		NewRelicAPI api = new NewRelicAPI(Integer.parseInt(args[0]), args[1]);
		for (int i = 2; i < args.length; i++) {
			api.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
		}
		System.out.println("New Relic API stand-in on " + api.getURL());
	}
}
