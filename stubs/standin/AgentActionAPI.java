package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the agent's Action API (POST http(s)://host:port/action with
 * {"key": "&lt;ou&gt;@&lt;api key&gt;", "actions": ["capture &lt;token&gt;", ...], "waitFor"}), which the remote
 * capture and the monitoring alerts call to make the agent capture a process. It records each call
 * and answers {"Code": 0, "Msg": ..., "DashboardReportURLs": [...]}: per action, the report URL of
 * the incident the agent files for the key's ou, from the host it was called on, at that time
 * (DASHBOARD/yc-report.jsp?ou=&lt;ou&gt;&amp;de=&lt;host&gt;&amp;app=yc&amp;ts=&lt;time&gt;). A body that is no action
 * request (no actions) or has no key gets Code -1; another path 404.
 * Run alone: java standin.AgentActionAPI &lt;port&gt;.
 */
public class AgentActionAPI extends StandInServer {

	/** The dashboard the agent reports to. */
	public static final String DASHBOARD = "http://127.0.0.1";

	private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\"");
	private static final Pattern ACTIONS = Pattern.compile("\"actions\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern ACTION = Pattern.compile("\"[^\"]+\"");

	public AgentActionAPI(int port) throws IOException {
		super(port);
	}

	@Override
	protected Answer answer(Request request) {
		if (!"POST".equals(request.method) || !request.uri.startsWith("/action")) {
			return new Answer(404, "{\"Code\": -1, \"Msg\": \"unknown path\"}");
		}
		Matcher key = KEY.matcher(request.body);
		Matcher actions = ACTIONS.matcher(request.body);
		if (!key.find() || !actions.find()) {
			return new Answer(200, "{\"Code\": -1, \"Msg\": \"an action request needs a key and actions\"}");
		}
		String host = request.headers.getFirst("Host").replaceFirst(":\\d+$", "");
		List<String> reportURLs = new ArrayList<>();
		for (Matcher action = ACTION.matcher(actions.group(1)); action.find();) {
			String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss").format(new Date());
			reportURLs.add("\"" + DASHBOARD + "/yc-report.jsp?ou=" + key.group(1).split("@")[0] + "&de=" + host + "&app=yc&ts=" + ts + "\"");
		}
		if (reportURLs.isEmpty()) {
			return new Answer(200, "{\"Code\": -1, \"Msg\": \"no actions\"}");
		}
		return new Answer(200, "{\"Code\": 0, \"Msg\": \"" + reportURLs.size() + " action(s) started\", \"DashboardReportURLs\": "
				+ reportURLs + "}");
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Agent Action API stand-in on " + new AgentActionAPI(Integer.parseInt(args[0])).getURL());
	}
}
