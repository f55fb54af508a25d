/*
 * Serves the metricbeat search from an in-memory map of names to IPs, which put() fills.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Elasticsearch's search over the metricbeat indices
 * (POST &lt;elkApiUrl&gt;/metricbeat-*&#47;_search?size=1, header "Authorization: Basic &lt;token&gt;", a term
 * query on host.hostname or container.name), which the ELK alert transformer calls to find the
 * IP of an alerting host or container. Answers one hit carrying the IP put() for the name found in
 * the query (as host.ip, or docker.container.ip_addresses for a container query); no hits for an
 * unknown name, 401 for another token.
 * Run alone: java standin.ElasticsearchAPI &lt;port&gt; &lt;token&gt; [&lt;name&gt;=&lt;ip&gt; ...].
 */
public class ElasticsearchAPI extends StandInServer {

	private final String token;
	private final Map<String, String> ips = new ConcurrentHashMap<>();

	public ElasticsearchAPI(int port, String token) throws IOException {
		super(port);
		this.token = token;
	}

	/**
	 * Makes the host or container name resolve to ip.
	 */
	public ElasticsearchAPI put(String name, String ip) {
		ips.put(name, ip);
		return this;
	}

	@Override
	protected Answer answer(Request request) {
		if (!("Basic " + token).equals(request.authorization)) {
			return new Answer(401, "{\"error\": \"security_exception\", \"status\": 401}");
		}
		if (!"POST".equals(request.method) || !request.uri.startsWith("/metricbeat-*/_search")) {
			return new Answer(404, "{\"error\": \"index_not_found_exception\", \"status\": 404}");
		}
		boolean isContainer = request.body.contains("container.name");
		for (Map.Entry<String, String> entry : ips.entrySet()) {
			// Any put() name that appears in quotes anywhere in the body counts as a hit, and the
			// size and the rest of the query are ignored, whereas Elasticsearch matches the term
			// only against the field the query names.
			if (request.body.contains("\"" + entry.getKey() + "\"")) {
				String source = isContainer
						? "{\"docker\": {\"container\": {\"ip_addresses\": [\"" + entry.getValue() + "\"]}}}"
						: "{\"host\": {\"hostname\": \"" + entry.getKey() + "\", \"ip\": [\"" + entry.getValue() + "\"]}}";
				return new Answer(200, "{\"hits\": {\"total\": {\"value\": 1}, \"hits\": [{\"_source\": " + source + "}]}}");
			}
		}
		return new Answer(200, "{\"hits\": {\"total\": {\"value\": 0}, \"hits\": []}}");
	}

	public static void main(String[] args) throws IOException {
		ElasticsearchAPI api = new ElasticsearchAPI(Integer.parseInt(args[0]), args[1]);
		for (int i = 2; i < args.length; i++) {
			api.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
		}
		System.out.println("Elasticsearch API stand-in on " + api.getURL());
	}
}
