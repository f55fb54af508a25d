package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Dynatrace environment API v1 entity lookups
 * (GET &lt;dynatraceApiUrl&gt;/api/v1/entity/infrastructure/{hosts|processes|process-groups}/&lt;id&gt; and
 * /api/v1/entity/services/&lt;id&gt;, header "Authorization: Api-Token &lt;token&gt;"), which the
 * Dynatrace alert transformer calls to find an impacted entity's IP. Answers the JSON put() for
 * the entity id; 401 for another token, 404 for an unknown id.
 * Run alone: java standin.DynatraceAPI &lt;port&gt; &lt;token&gt; [&lt;entity id&gt;=&lt;json&gt; ...].
 */
public class DynatraceAPI extends StandInServer {

	private final String token;
	private final Map<String, String> entities = new ConcurrentHashMap<>();

	public DynatraceAPI(int port, String token) throws IOException {
		super(port);
		this.token = token;
	}

	/**
	 * Makes the entity known, e.g. put("HOST-1", "{\"entityId\":\"HOST-1\",\"publicIp\":\"127.0.0.1\"}").
	 */
	public DynatraceAPI put(String entityId, String json) {
		entities.put(entityId, json);
		return this;
	}

	@Override
	protected Answer answer(Request request) {
		if (!("Api-Token " + token).equals(request.authorization)) {
			return new Answer(401, "{\"error\": {\"code\": 401, \"message\": \"Token Authentication failed\"}}");
		}
		String path = request.uri.split("\\?")[0];
		if (!"GET".equals(request.method) || !path.contains("/api/v1/entity/")) {
			return new Answer(404, "{\"error\": {\"code\": 404, \"message\": \"unknown path\"}}");
		}
		// Only the last path segment is looked up, whatever entity type precedes it, so an id put
		// here is found under any type's endpoint; the Dynatrace API answers each type only at its
		// own endpoint.
		String json = entities.get(path.substring(path.lastIndexOf('/') + 1));
		return json != null ? new Answer(200, json) : new Answer(404, "{\"error\": {\"code\": 404, \"message\": \"unknown entity\"}}");
	}

	public static void main(String[] args) throws IOException {
		DynatraceAPI api = new DynatraceAPI(Integer.parseInt(args[0]), args[1]);
		for (int i = 2; i < args.length; i++) {
			api.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
		}
		System.out.println("Dynatrace API stand-in on " + api.getURL());
	}
}
