package com.renvalor.ycrash.orchestrator.alert;

import com.amazonaws.Protocol;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrometheusAlertSourceTransformer implements AlertSourceTransformer {
	
	private static final Logger s_logger = LogManager.getLogger(PrometheusAlertSourceTransformer.class);
	public static final String FAILED_MSG = "Sorry! Failed to invoke Action API";
	/**
	 * Compared case-insensitively with an alert's status; any other status counts as firing.
	 */
	public static final String STATUS_RESOLVED = "resolved";
	/**
	 * Substrings looked for in the lowercased annotation texts; within each text CPU is tested
	 * before memory.
	 */
	public static final String CPU = "cpu";
	public static final String MEMORY = "memory";
	
	public static final String PROCESS_HIGH_CPU = "PROCESS_HIGH_CPU";
	public static final String PROCESS_HIGH_MEMORY = "PROCESS_HIGH_MEMORY";
	
	/**
	 * Only payload.get(0) is read and other elements are ignored. A firing group is dropped when
	 * its key has at least as many resolved alerts: two firing and one resolved still yields a
	 * request, while one firing and one resolved yields none. Each surviving group produces
	 * exactly one request, built from its first alert. An exception, including the
	 * IllegalStateException thrown by buildRequest, ends the loop and returns the requests built
	 * so far.
	 */
	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload){
		
		List<ActionRequest> aRequests = new ArrayList<ActionRequest>(0);
		try {
			
			if (payload.size() == 0) {
				return aRequests;
			}
			
			JSONObject payloadJSON = new JSONObject(payload.get(0));
			s_logger.info("JSON Payload - " + payloadJSON);
			
			JSONArray alerts = payloadJSON.getJSONArray("alerts");
			
			Map<String, List<JSONObject>> firingAlertsMap = new HashMap<String, List<JSONObject>>();
			Map<String, List<JSONObject>> resolvedAlertsMap = new HashMap<String, List<JSONObject>>();
			
			splitAlerts(alerts, firingAlertsMap, resolvedAlertsMap);
			
			s_logger.info("firingAlertsMap size - " + firingAlertsMap.size());
			s_logger.info("resolvedAlertsMap size - " + resolvedAlertsMap.size());
			
			for (Map.Entry<String, List<JSONObject>> entry : firingAlertsMap.entrySet()) {
				String firingMapKey = entry.getKey(); 
				List<JSONObject> firingMapValue = entry.getValue(); 
				
				//same alert is in firing and resolved
				//discard
				if (resolvedAlertsMap.containsKey(firingMapKey)) {
					List<JSONObject> resolvedMapValue = resolvedAlertsMap.get(firingMapKey);
					//at least as many resolved alerts.. discard
					if (resolvedMapValue.size() >= firingMapValue.size()) {
						continue;
					}
				}
				aRequests.add(buildRequest(request, firingMapValue.get(0)));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build the action api request for source Prometheus - " + ExceptionUtil.getDetails(e));
		}
		return aRequests; 
	}
	
	private static void splitAlerts(JSONArray alerts, Map<String, List<JSONObject>> firingAlertsMap,
			Map<String, List<JSONObject>> resolvedAlertsMap) {
		try {
			
			//for one particular alert, if data is received at multiple times,
			//then, it has to be treated as different objects for processing.
			//hence, key in the map contains alertname and pod ip/instance
			for (Iterator<Object> iterator = alerts.iterator(); iterator.hasNext();) {
				JSONObject alert = (JSONObject) iterator.next();
				
				JSONObject labels = alert.getJSONObject("labels");
				if (labels == null) {
					continue;
				}
	
				String alertName = labels.getString("alertname");
				
				String ip = buildIP(labels);
				
				String uniqueIdentifier = alertName + ip;
				
				//resolved alerts map
				if (alert.getString("status").equalsIgnoreCase(STATUS_RESOLVED)) {
					addEntry(resolvedAlertsMap, uniqueIdentifier, alert);
				} else {
					addEntry(firingAlertsMap, uniqueIdentifier, alert);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to split firing and resolved alerts - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * A new list is created only when the key is absent; otherwise the alert is appended to the
	 * list already stored.
	 */
	private static void addEntry(Map<String, List<JSONObject>> map, String key, JSONObject alert) {
		List<JSONObject> alertList = new ArrayList<JSONObject>();
		try {
			if (map.containsKey(key)) {
				alertList = map.get(key);
			}
			alertList.add(alert);
			map.put(key, alertList);
		} catch (Exception e) {
			s_logger.error("Failed to add entry in map - " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * A null alert yields an empty ActionRequest, and waitFor is always set false. Unlike the
	 * other helpers, which return defaults, any failure here is logged and rethrown as
	 * IllegalStateException.
	 */
	public ActionRequest buildRequest(HttpServletRequest request, JSONObject alert) {

		ActionRequest aRequest = new ActionRequest();
		
		try {
			if (alert == null) {
				return aRequest;
			}
						
			String endpoint = getEndPoint(alert);
			
			String key = getKey(request);
			
			List<String> tokens = getTokens(alert);
			
			aRequest.setEndpoint(endpoint);
			aRequest.setKey(key);
			aRequest.setActions(tokens);
			aRequest.setWaitFor(Boolean.FALSE);
			
		} catch (Exception e) {
			s_logger
					.error("Failed to build the action api request - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to handle request");
		}
		return aRequest;
	}

	private static String getEndPoint(JSONObject alert) {
		try {

			s_logger.info("Building yc agent action API endpoint - ");

			JSONObject labels = alert.getJSONObject("labels");
			if (labels == null) {
				return "";
			}

			String ip = buildIP(labels);

			String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();

			String endpoint = ip + ":" + port + "/action";

			s_logger.info("endpoint - " + endpoint);

			return endpoint;
		} catch (Exception e) {
			s_logger
					.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	/**
	 * In a test context a fixed placeholder key is returned instead of the one read from the
	 * request; failures give "".
	 */
	public static String getKey(HttpServletRequest request) {
		try {
			if (TContext.isTest()) {
				return "YOUR_TEST_API_KEY";
			}
			String apiKey = YCReceiverServlet.getAPIKey(request);
			return apiKey;
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API key - " + ExceptionUtil.getDetails(e));

		}
		return "";
	}

	/**
	 * Always returns a one-element list of the form "capture <TOKEN>". Missing title, summary or
	 * description annotations count as empty strings, while a missing annotations object throws
	 * and falls back to PROCESS_UNKNOWN.
	 */
	private static List<String> getTokens(JSONObject alert) {
		
		List<String> tokens = new ArrayList<String>();		
		try {

			if (alert == null) {
				//return default type
				tokens.add("capture PROCESS_UNKNOWN");
				return tokens;
			}

			JSONObject annotations = alert.getJSONObject("annotations");
			
			String title = "";
			String description = "";
			String summary = "";
			
			if (annotations.has("title")) {
				title = annotations.getString("title");
			}
			
			if (annotations.has("summary")) {
				summary = annotations.getString("summary");
			}
			
			if (annotations.has("description")) {
				description = annotations.getString("description");
			}
			
			// Texts are checked in the order title, summary, description, so a title mentioning
			// memory wins over a summary mentioning cpu.
			String token = getUniqueToken(title.toLowerCase(), summary.toLowerCase(), description.toLowerCase());
			
			System.out.println("Token - " + token);

			tokens.add("capture " + token);

		} catch (Exception e) {
			s_logger
					.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
			//fall back to the default type if an exception is thrown
			tokens.add("capture PROCESS_UNKNOWN");
		}
		return tokens;
	}
	
	/**
	 * pod_ip takes precedence over instance; if neither label exists, the exception is logged and
	 * "" is returned.
	 */
	public static String getIP(JSONObject labels) {
		try {
			if (labels.has("pod_ip")) {
				return labels.getString("pod_ip");
			} else {
				return labels.getString("instance");
			}
		} catch (Exception e) {
			s_logger.error("Failed to get instance/pod ip - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getEndPointPrefix(String ip) {
		try {
			if (!ip.startsWith(Protocol.HTTP.toString()) && !ip.startsWith(Protocol.HTTPS.toString())) {
				s_logger.info("IP/Domain doesn't contain http/https.. Reading protocal from monitoring-tools.json");
				String protocol = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentProtocol();
				ip = protocol + ":" + "//" + ip;
			} 
			
			//parse the actual end point by removing port. if port is present in the ip
			String[] arr = ip.split(":");
			
			switch (arr.length) {
			case 2:
				//don't change ip
				return ip;
			case 9:
				//ipv6 format - http://[2001:db8:2001:db8:2001:db8::]:8080/
				return ip;
			default:
				ip = ip.substring(0, ip.lastIndexOf(":"));
				break;
			}
			return ip;
		} catch (Exception e) {
			s_logger.error("Failed to build protocol://ip for action api endpoint - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * Values rejected by StringUtil.isValid return "" before any protocol is added.
	 */
	public static String buildIP(JSONObject labels) {
		try {
			String ip = getIP(labels);
			
			if (!StringUtil.isValid(ip)) {
				return "";
			}
			
			return getEndPointPrefix(ip);
			
		} catch (Exception e) {
			s_logger.error("Failed to build the ip for action api end point - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * Returns on the first text containing "cpu" or "memory"; a null text throws and ends in
	 * PROCESS_UNKNOWN.
	 */
	public static String getUniqueToken(String ... tokens) {
		try {
			
			for (String token : tokens) {
				if (token.toLowerCase().contains(CPU)) {
					return PROCESS_HIGH_CPU;
				}
				if (token.toLowerCase().contains(MEMORY)) {
					return PROCESS_HIGH_MEMORY;
				}
			}
			//at the end return default one
			return "PROCESS_UNKNOWN";
			
		} catch (Exception e) {
			s_logger.error("Error while getting unique token - " + ExceptionUtil.getDetails(e));
		}
		return "PROCESS_UNKNOWN";
	}

}
