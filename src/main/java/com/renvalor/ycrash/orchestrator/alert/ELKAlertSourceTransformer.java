/*
 * Converts an ELK alert webhook body, delivered as a list of text lines, into action requests
 * aimed at the agent on the affected host. buildActionRequest joins the lines into one JSON object
 * and routes it. A payload with a top-level "hits" key takes the Kubernetes path, which reads pod
 * IPs straight from each hit. Any other payload takes the VM path, which fires only for an alert
 * in state "alert" and looks up the host IP through the ELK search API. Both paths share the
 * endpoint, key and token helpers. Each stage catches its own exceptions, so bad input yields an
 * empty list or a partly filled request instead of an error.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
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

public class ELKAlertSourceTransformer implements AlertSourceTransformer {

    private final static Logger s_logger = LogManager.getLogger(ELKAlertSourceTransformer.class);
    /**
     * Only a VM alert whose "state" matches this value, ignoring case, becomes a request; every
     * other state returns an empty list.
     */
    private final static String STATE_ALERT = "alert";
    /**
     * Appended to the configured ELK API URL; size=1 asks the search for a single document, and
     * only the first hit is ever read.
     */
    private final static String ELK_IP_URL = "/metricbeat-*/_search?size=1";
    public static final String AUTHORIZATION = "Authorization";
    public static final String BASIC = "Basic";

    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<>(0);
        try {
            // An empty list returns before any parsing; a null list throws inside the try and also
            // ends as an empty list.
            if(payload.size() == 0) {
                return aRequests;
            }
            // The payload arrives as separate lines, so they are merged into one string before
            // being parsed as a single JSON object.
            String content = TextUtil.makeSingleLine(payload, Boolean.TRUE);
            s_logger.info("Single line payload - "+ content);
            JSONObject payloadJSON = new JSONObject(content);
            s_logger.info("ELK JSON Payload - "+ payloadJSON);
            // The presence of "hits" alone picks the Kubernetes path; everything else is treated
            // as a VM alert.
            return isK8sPayload(payloadJSON) ? buildK8sRequest(request, payloadJSON) : buildVMRequest(request, payloadJSON);
        } catch(Exception e) {
            s_logger.error("Failed to build action API request for source ELK - " + ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    /**
     * Build the action API request from the payload for non-k8s environment
     */
    public List<ActionRequest> buildVMRequest(HttpServletRequest request, JSONObject payloadJSON) {
        List<ActionRequest> aRequests = new ArrayList<>();
        try {
            // org.json's getJSONObject throws when "alert" is absent, and the catch below turns
            // that into an empty list.
            JSONObject alert = payloadJSON.getJSONObject("alert");
            if(alert == null) {
                return aRequests;
            }
            String state = alert.getString("state");
            if(!STATE_ALERT.equalsIgnoreCase(state.toLowerCase())) {
                return aRequests;
            }
            // The VM path always yields at most one request per payload.
            ActionRequest actionRequest = getVMRequest(request, alert);
            aRequests.add(actionRequest);
        } catch(Exception e) {
            s_logger.error("Failed to build the Action API request for non-K8s env - " + ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    /**
     * Build the action API request from the payload for k8s environment
     */
    public List<ActionRequest> buildK8sRequest(HttpServletRequest request, JSONObject payloadJSON) {
        List<ActionRequest> aRequests = new ArrayList<>();
        try {
            JSONArray hits = payloadJSON.getJSONArray("hits");
            s_logger.info("hits length - "+ hits.length());
            // Pod IPs already seen are recorded here so each pod gets one request; for hits with
            // IPs A, B, A, two requests are built.
            List<String> uniqueIPs = new ArrayList<>(hits.length());
            for(Object hitObj : hits) {
                JSONObject hit = (JSONObject)hitObj;
                s_logger.info("Got hit object...");
                // A hit missing _source, kubernetes, pod or ip throws and stops the loop, but
                // requests built for earlier hits are still returned after the catch.
                JSONObject source = hit.getJSONObject("_source");
                s_logger.info("Got _source object...");
                JSONObject kubernetes = source.getJSONObject("kubernetes");
                s_logger.info("Got kubernetes object...");
                JSONObject pod = kubernetes.getJSONObject("pod");
                s_logger.info("Got pod object...");
                String ip = pod.getString("ip");
                s_logger.info("IP Address - "+ ip);
                if(uniqueIPs.contains(ip)) {
                    s_logger.info("It's duplicate alert. Skipping this alert.");
                    continue;
                }
                uniqueIPs.add(ip);
                // The whole payload is passed, so every pod request carries the same token, built
                // from the payload's top-level fields.
                ActionRequest aRequest = getK8sRequest(request, payloadJSON, ip);
                aRequests.add(aRequest);
            }
        } catch(Exception e) {
            s_logger.error("Failed to build the Action API request for k8s env - " + ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    /**
     * To build the Action API request for non-k8s env
     */
    public static ActionRequest getVMRequest(HttpServletRequest request, JSONObject alert) {
        ActionRequest aRequest = new ActionRequest();
        try {
            s_logger.info("Building VM action request");
            // In test mode the fixed address is used and no ELK lookup is made.
            String ip = !TContext.isTest() ? getIPAddress(alert) : "127.0.0.1";
            s_logger.info("IP Address - "+ ip);
            String endpoint = NewRelicAlertSourceTransformer.getEndPoint(ip);
            s_logger.info("Endpoint built - "+ endpoint);
            String key = PrometheusAlertSourceTransformer.getKey(request);
            s_logger.info("APIKey built");
            // Tokens come from the alert object here, whereas the Kubernetes path reads them from
            // the whole payload.
            List<String> tokens = getTokens(alert);
            s_logger.info("Tokens built - "+ tokens);
            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            aRequest.setWaitFor(Boolean.FALSE);
        } catch(Exception e) {
            s_logger.error("Failed to build the Action API request - " + ExceptionUtil.getDetails(e));
        }
        return aRequest;
    }

    /**
     * To build the Action API request for k8s env
     */
    public static ActionRequest getK8sRequest(HttpServletRequest request, JSONObject payloadJSON, String ip) {
        ActionRequest aRequest = new ActionRequest();
        try {
            s_logger.info("Building K8s action request");
            String endpoint = NewRelicAlertSourceTransformer.getEndPoint(ip);
            s_logger.info("Endpoint built - "+ endpoint);
            String key = PrometheusAlertSourceTransformer.getKey(request);
            s_logger.info("APIKey built");
            List<String> tokens = getTokens(payloadJSON);
            s_logger.info("tokens built - "+ tokens);
            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            aRequest.setWaitFor(Boolean.FALSE);
        } catch(Exception e) {
            s_logger.error("Failed to build the Action API request for K8s env - " + ExceptionUtil.getDetails(e));
        }
        return aRequest;
    }

    private static String PAYLOAD_TYPE_DOCKER = "docker";
    public static String getIPAddress(JSONObject alert) {
        try {
            // The alert "id" is used as the host name, or as the container name for Docker alerts.
            String hostName = alert.getString("id");
            String authToken = MonitoringToolsLoader.getMonitoringConfigData().getElkAuthToken();
            String apiURL = MonitoringToolsLoader.getMonitoringConfigData().getElkApiUrl();
            // In test mode the method returns the fixed address, auth token, API URL and host name
            // joined by '#', without any network call.
            if (TContext.isTest()){
                StringBuilder sb = new StringBuilder();
                sb.append("127.0.0.1").append("#").append(authToken).append("#").append(apiURL).append("#").append(hostName);
                return sb.toString();
            }
            String url = apiURL + ELK_IP_URL;
            // JSONObject.quote wraps the name in quotes and escapes it, so a name containing
            // quotes cannot alter the query JSON.
            String query = "{ \"query\": { \"term\": { \"host.hostname\": "+ JSONObject.quote(hostName) +" } } }";
            boolean isDockerPayload = isDockerPayload(alert);
            // For Docker alerts the search must match both the container name and the
            // docker.container dataset.
            if(isDockerPayload){
                query = "{ \"query\": { \"bool\": {\"must\": [{\"term\": {\"container.name\": "+ JSONObject.quote(hostName) +"}}, {\"term\": {\"event.dataset\": \"docker.container\"}}]}}}";
            }
            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Content-Type", "application/json");
            // The configured token is sent as is after "Basic ", so it must already be in the
            // encoded form the server expects.
            httpHeaders.put(AUTHORIZATION, BASIC +" "+ authToken);
            s_logger.info("Invoking ELK API to get IP address");
            s_logger.info("ELK API URL - "+ url);
            s_logger.info("ELK API Request - "+ query);
            String result = HTTPConnector.postRequest(url, query, null, httpHeaders);
            s_logger.info("ELK API Response - "+ result);
            JSONObject resultObj = new JSONObject(result);
            // Only the first hit is read; an empty hits array throws, and the catch returns "".
            JSONObject hits = (JSONObject) resultObj.getJSONObject("hits").getJSONArray("hits").get(0);
            // Docker results give the IP from docker.container.ip_addresses and host results from
            // host.ip; only the first address is returned.
            JSONArray ips = isDockerPayload ? hits.getJSONObject("_source").getJSONObject("docker").getJSONObject("container").getJSONArray("ip_addresses") :
                    hits.getJSONObject("_source").getJSONObject("host").getJSONArray("ip");
            return ips.get(0).toString();
        } catch(Exception e) {
            s_logger.error("Failed to get IP address using ELK API - " + ExceptionUtil.getDetails(e));
        }
        // An empty string is the failure value, which the caller still turns into an endpoint.
        return "";
    }

    public static List<String> getTokens(JSONObject alert) {
        List<String> tokens = new ArrayList<>();
        try {
            s_logger.info("getTokens() invoked...");
            // Absent fields stay empty strings, so a payload with none of them still produces a
            // token.
            String reason = "";
            String title = "";
            String message = "";
            if(alert.has("reason")) {
                reason = alert.getString("reason");
            }
            if(alert.has("title")) {
                title = alert.getString("title");
            }
            if(alert.has("message")) {
                message = alert.getString("message");
            }
            s_logger.info("Reason - "+ reason);
            s_logger.info("Title - "+ title);
            s_logger.info("Message - "+ message);
            // Fields are passed in the order reason, title, message, without any case change.
            String token = PrometheusAlertSourceTransformer.getUniqueToken(reason, title, message);
            s_logger.info("Token - "+ token);
            tokens.add("capture " + token);
        } catch(Exception e) {
            s_logger.error("Failed to build the unique token for Action API - " + ExceptionUtil.getDetails(e));
            // Any failure while building the token falls back to a single generic capture action.
            tokens.add("capture PROCESS_UNKNOWN");
        }
        return tokens;
    }

    /**
     * Check whether payload belongs to k8s or non-k8s environment
     */
    public static boolean isK8sPayload(JSONObject payloadJSON) {
        try {
            // Only the key's presence is checked, not whether its value is an array;
            // buildK8sRequest's getJSONArray fails later if it is not.
            return payloadJSON.has("hits");
        } catch(Exception e) {
            s_logger.error("Failed to check whether payload is from K8s or VM - "+ ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    private static boolean isDockerPayload(JSONObject alert) {
        try {
            // A Docker alert is one whose "type" equals "docker", ignoring case; a missing type
            // counts as not Docker.
            if(alert.has("type") && PAYLOAD_TYPE_DOCKER.equalsIgnoreCase(alert.getString("type"))){
                return Boolean.TRUE;
            }
        } catch(Exception e) {
            s_logger.error("Failed to determine whether payload is from Docker - "+ ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
