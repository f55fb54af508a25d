/*
 * Converts a Grafana alert webhook into action requests, one per distinct host found in the
 * payload's evalMatches. Only the first payload line is parsed, and any state other than "ok" goes
 * on to build requests. The tags of each match are turned into an IP by the Prometheus helper, and
 * repeated IPs are skipped. Every request shares the key taken from the incoming HTTP request and
 * one capture token built from the title, message and rule name. Failures in buildRequest are
 * rethrown as IllegalStateException, which buildActionRequest catches, returning an empty list.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GrafanaAlertSourceTransformer implements AlertSourceTransformer  {

    private final static Logger s_logger = LogManager.getLogger(GrafanaAlertSourceTransformer.class);
    public static final String STATE_OK = "ok";
    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<>(0);
        try {
            if (payload.size() == 0) {
                return aRequests;
            }
            // Only the first element is parsed, so the whole JSON body must sit on that single
            // line.
            JSONObject payloadJSON = new JSONObject(payload.get(0));
            s_logger.info("JSON Payload - " + payloadJSON);
            // A missing "state" throws and ends in an empty list; any value other than "ok",
            // ignoring case, proceeds.
            String state = payloadJSON.getString("state");
            if(STATE_OK.equalsIgnoreCase(state)) {
                return aRequests;
            }
            aRequests = buildRequest(request, payloadJSON);
        } catch (Exception e) {
            s_logger.error("Failed to build action api request for source grafana "+ ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    /**
     * Build the Action API request
     */
    public List<ActionRequest> buildRequest(HttpServletRequest request, JSONObject payloadJSON) {
        List<ActionRequest> aRequests = new ArrayList<>();
        try {
            JSONArray evalMatches = payloadJSON.getJSONArray("evalMatches");
            // An empty evalMatches array produces no requests.
            if (evalMatches.length() == 0)
                return aRequests;
            List<String> ips = new ArrayList<>();
            for (Object alertObj : evalMatches) {
                JSONObject alert = (JSONObject) alertObj;
                // Matches without tags carry no host information and are skipped.
                if (!alert.has("tags"))
                    continue;
                JSONObject tags = alert.getJSONObject("tags");
                if (tags == null)
                    continue;
                String ip = PrometheusAlertSourceTransformer.buildIP(tags);
                // IPs are deduplicated, so two matches tagged with the same host produce one
                // request.
                if (!ips.contains(ip)) {
                    ips.add(ip);
                    aRequests.add(getRequest(request, ip, payloadJSON));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build the action api request - "+ ExceptionUtil.getDetails(e));
            // Rethrowing discards requests already built, and since the caller catches it, one bad
            // match empties the whole result.
            throw new IllegalStateException("Failed to handle request");
        }
        return aRequests;
    }

    private static ActionRequest getRequest(HttpServletRequest request, String ip, JSONObject payloadJSON) {
        ActionRequest aRequest = new ActionRequest();
        try {
            String endpoint = getEndPoint(ip);
            String key = PrometheusAlertSourceTransformer.getKey(request);
            List<String> tokens = getTokens(payloadJSON);
            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            aRequest.setWaitFor(Boolean.FALSE);
        } catch(Exception e) {
            s_logger.error("Failed to build request - "+ ExceptionUtil.getDetails(e));
        }
        return aRequest;
    }

    private static String getEndPoint(String ip) {
        try {
            String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();
            String endpoint = ip+":"+port + "/action";
            return  endpoint;
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API URL - "+ ExceptionUtil.getDetails(e));
            return  "";
        }
    }

    private static List<String> getTokens(JSONObject payloadJSON) {
        List<String> tokens = new ArrayList<>();
        try {
            // A null payload gets the generic capture action instead of a derived token.
            if(payloadJSON == null) {
                tokens.add("capture PROCESS_UNKNOWN");
                return tokens;
            }
            String title = "";
            String message = "";
            String ruleName = "";
            if(payloadJSON.has("title")) {
                title = payloadJSON.getString("title");
            }
            if(payloadJSON.has("message")) {
                message = payloadJSON.getString("message");
            }
            if(payloadJSON.has("ruleName")) {
                ruleName = payloadJSON.getString("ruleName");
            }
            // The fields are lowercased first, so the token inputs do not depend on the letter
            // case in the alert.
            String token = PrometheusAlertSourceTransformer.getUniqueToken(title.toLowerCase(), message.toLowerCase(), ruleName.toLowerCase());
            tokens.add("capture " + token);
        } catch(Exception e) {
            s_logger.error("Failed to build the Action API URL - "+ ExceptionUtil.getDetails(e));
            tokens.add("capture PROCESS_UNKNOWN");
        }
        return tokens;
    }
}
