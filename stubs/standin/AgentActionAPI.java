package standin;

import java.io.IOException;

/**
 * Stands in for the agent's Action API (POST http(s)://host:port/action with
 * {"key", "actions", "waitFor"}), which the remote capture and the monitoring alerts call to make
 * the agent capture a process. It records each call and answers
 * {"Code": 0, "Msg": ..., "DashboardReportURLs": [REPORT_URL]}, or an error for any other path.
 * Run alone: java standin.AgentActionAPI &lt;port&gt;.
 */
public class AgentActionAPI extends StandInServer {

	public static final String REPORT_URL = "http://127.0.0.1/yc-report.jsp?ou=standin&de=host&app=yc&ts=2024-01-01T00-00-00";

	public AgentActionAPI(int port) throws IOException {
		super(port);
	}

	@Override
	protected Answer answer(Request request) {
		if (!"POST".equals(request.method) || !request.uri.startsWith("/action")) {
			return new Answer(404, "{\"Code\": -1, \"Msg\": \"unknown path\"}");
		}
		return new Answer(200, "{\"Code\": 0, \"Msg\": \"capture started\", \"DashboardReportURLs\": [\"" + REPORT_URL + "\"]}");
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Agent Action API stand-in on " + new AgentActionAPI(Integer.parseInt(args[0])).getURL());
	}
}
