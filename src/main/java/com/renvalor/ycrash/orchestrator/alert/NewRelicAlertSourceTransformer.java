/*
 * Converts a New Relic alert webhook into action requests for the agents on the affected hosts.
 * Only a payload with severity "critical" and current_state "open" is handled. Each target's
 * entityGuid is resolved to an IPv4 address by a NerdGraph NRQL query against the payload's
 * account, and each distinct guid gets one request. getEndPoint is public and also builds the
 * agent URL for the ELK transformer. The query text is escaped twice, once for the NRQL string
 * literal and once for the GraphQL string around it.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewRelicAlertSourceTransformer implements AlertSourceTransformer {

    private final static Logger s_logger = LogManager.getLogger(NewRelicAlertSourceTransformer.class);

    public static final String SEVERITY_INFO = "info";
    public static final String SEVERITY_CRITICAL = "critical";
    public static final String STATE_OPEN = "open";
    public static final String APPLICATION_JSON = "application/json";
    public static final String API_KEY = "API-Key";
    public static final String QUERY = "query";
    public static final String VARIABLE = "variables";
    public static final String TEST_IP = "127.0.0.1";
    public static final String NEW_RELIC_API = "https://api.newrelic.com/graphql";
    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<>(0);
        try {
            if (payload.size() == 0) {
                return aRequests;
            }
            JSONObject payloadJSON = new JSONObject(payload.get(0));
            s_logger.info("NewRelic JSON Payload - " + payloadJSON);
            // Both fields are required; if either is missing, getString throws and the result is
            // an empty list.
            String severity = payloadJSON.getString("severity");
            String currentState = payloadJSON.getString("current_state");
            // Only critical and open proceed: severity "CRITICAL" with state "open" passes, while
            // "warning" or "closed" returns an empty list.
            if(!SEVERITY_CRITICAL.equalsIgnoreCase(severity.toLowerCase())
                    || !STATE_OPEN.equalsIgnoreCase(currentState.toLowerCase())) {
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
            JSONArray targets = payloadJSON.getJSONArray("targets");
            if (targets.length() == 0)
                return aRequests;
            List<String> entityGuids = new ArrayList<>();
            for (Object targetObj : targets) {
                JSONObject target = (JSONObject) targetObj;
                if (!target.has("labels"))
                    continue;
                JSONObject labels = target.getJSONObject("labels");
                if (labels == null)
                    continue;
                // A labels object without entityGuid throws, and the IllegalStateException below
                // leaves the caller with an empty list.
                String entityGuid = labels.getString("entityGuid");
                // The account id is read from the top level of the payload, so every target is
                // resolved within the same account.
                long accountId = payloadJSON.getLong("account_id");
                // Deduplication is by guid rather than IP, so two guids that resolve to the same
                // address still give two requests.
                if(StringUtil.isValid(entityGuid) && !entityGuids.contains(entityGuid)) {
                    entityGuids.add(entityGuid);
                    // A failed lookup returns "", and the request is still added with an empty
                    // host in its endpoint.
                    String ip = getNewRelicIP(entityGuid, accountId);
                    aRequests.add(getRequest(request, ip, payloadJSON));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build the action api request - "+ ExceptionUtil.getDetails(e));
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

    public static String getEndPoint(String ip) {
        try {
            String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();
            String protocol = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentProtocol();
            String endpoint = protocol + ":" +"//"+ ip +":"+ port + "/action";
            return  endpoint;
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API URL - "+ ExceptionUtil.getDetails(e));
            return  "";
        }
    }

    private static List<String> getTokens(JSONObject payloadJSON) {
        List<String> tokens = new ArrayList<>();
        try {
            if(payloadJSON == null) {
                tokens.add("capture PROCESS_UNKNOWN");
                return tokens;
            }
            String details = "";
            String conditionName = "";
            String policyName = "";
            String conditionDesc = "";
            if(payloadJSON.has("details")) {
                details = payloadJSON.getString("details");
            }
            if(payloadJSON.has("condition_name")) {
                conditionName = payloadJSON.getString("condition_name");
            }
            if(payloadJSON.has("policy_name")) {
                policyName = payloadJSON.getString("policy_name");
            }
            if(payloadJSON.has("condition_description")) {
                conditionDesc = payloadJSON.getString("condition_description");
            }
            // Four fields, each lowercased, are combined in the order details, condition name,
            // policy name, description; absent ones stay empty.
            String token = PrometheusAlertSourceTransformer.getUniqueToken(details.toLowerCase(), conditionName.toLowerCase(), policyName.toLowerCase(), conditionDesc.toLowerCase());
            tokens.add("capture " + token);
        } catch(Exception e) {
            s_logger.error("Failed to build the unique token for Action API - "+ ExceptionUtil.getDetails(e));
            tokens.add("capture PROCESS_UNKNOWN");
        }
        return tokens;
    }

    public static String getNewRelicIP(String entityGuid, long accountId) {
        try{
            // Tests get the fixed address and no API call is made.
            if(TContext.isTest()) {
                return TEST_IP;
            }
            JSONObject request = new JSONObject();
            String apiKey = MonitoringToolsLoader.getMonitoringConfigData().getNewRelicApiKey();
            // The guid goes into a single-quoted NRQL literal inside a quoted GraphQL string, so
            // it is escaped for both layers; only the last 2 minutes of NetworkSample are
            // searched, with at most 1 row.
            String query = "{actor { account(id: "+ accountId +") {nrql(query: \"SELECT ipV4Address FROM NetworkSample WHERE entityGuid = \'"+ toNrqlStringContent(entityGuid) + "\' SINCE 2 minutes ago LIMIT 1\") { results } } } }";
            request.put(QUERY, query);
            request.put(VARIABLE, "");
            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Content-Type", APPLICATION_JSON);
            httpHeaders.put(API_KEY, apiKey);
            s_logger.info("Invoking NewRelic API to get IP address");
            s_logger.info("NewRelic API Request - "+ request);
            // newRelicApiUrl of monitoring-tools.json; without it NEW_RELIC_API, New Relic's own service
            String apiUrl = MonitoringToolsLoader.getMonitoringConfigData().getNewRelicApiUrl();
            String result = HTTPConnector.postRequest(StringUtil.isValid(apiUrl) ? apiUrl : NEW_RELIC_API, request.toString(), null, httpHeaders);
            s_logger.info("NewRelic API Response - "+ result);
            JSONObject resultObj = new JSONObject(result);
            // A response missing any level of data.actor.account.nrql.results throws, and the
            // catch returns "".
            JSONArray results = resultObj.getJSONObject("data").getJSONObject("actor").getJSONObject("account").getJSONObject("nrql").getJSONArray("results");
            if(results.length() ==0) {
                return "";
            }
            String ip = "";
            // Each row overwrites ip, so the last row wins; with LIMIT 1 there is at most one.
            for (Object obj : results) {
                JSONObject res = (JSONObject) obj;
                String ipV4Address = res.getString("ipV4Address");
                ip = ipV4Address.split("/")[0];
            }
            s_logger.info("IP address returned by NewRelic API - "+ ip);
            return ip;
        } catch(Exception e) {
            s_logger.error("Failed to call the NewRelic api to get the IP address - "+ ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Escapes a value for a single-quoted NRQL literal that is itself embedded in a GraphQL string
     */
    private static String toNrqlStringContent(String value) {
        // First pass for NRQL: backslashes doubled, then single quotes escaped, so o'k becomes
        // o\'k.
        String nrql = value.replace("\\", "\\\\").replace("'", "\\'");
        // Second pass for GraphQL: backslashes doubled again and double quotes escaped, so o\'k
        // becomes o\\'k, which GraphQL reads back as o\'k.
        return nrql.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
