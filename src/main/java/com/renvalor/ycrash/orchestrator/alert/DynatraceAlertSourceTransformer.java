/*
 * Turns a pushed Dynatrace problem notification into action requests. The payload lines are joined
 * into one JSON object, and only problems whose State is OPEN go on. Each impacted entity then
 * yields one request aimed at the IP address of the host behind it. That address comes from the
 * Dynatrace v1 entity API, called with the configured base URL and token, by walking
 * fromRelationships from services to process groups to hosts until a publicIp appears. Each step
 * logs its own failures and returns an empty address, null or an empty list in place of a result.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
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

public class DynatraceAlertSourceTransformer implements AlertSourceTransformer {
    private static final Logger s_logger = LogManager.getLogger(DynatraceAlertSourceTransformer.class);
    /**
     * Only payloads whose State equals this, ignoring case, produce requests.
     */
    private static final String STATE_OPEN = "OPEN";
    private static final String DYNATRACE_V2_API_URL = "api/v2/entities/"; // not used
    private static final String DYNATRACE_V1_API_URL = "api/v1/entity/infrastructure/";
    /**
     * Scheme word that getHeaders places before the token in the Authorization header.
     */
    private static final String API_TOKEN = "Api-Token";

    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<ActionRequest>(0);
        try {
            //payload can be single line but forcefully converting it to single line
            if(payload.size()==0) {
                return aRequests;
            }

            // Joining the lines lets a JSON object spread over several payload lines parse as one.
            String content = TextUtil.makeSingleLine(payload, Boolean.FALSE);
            s_logger.info("Dynatrace JSON Payload in single line - " + content);

            if (!StringUtil.isValid(content)) {
                return aRequests;
            }

            JSONObject payloadJSON = new JSONObject(content);
            // getString throws when State is absent, which lands in the catch and returns the
            // empty list.
            String state = payloadJSON.getString("State");

            if (!STATE_OPEN.equalsIgnoreCase(state)) {
                s_logger.info("Payload state is not OPEN instead it is " + state);
                return aRequests;
            }

            return buildVMRequest(request, payloadJSON);

        } catch (Exception e){
            s_logger.error("Failed to build action API request for source dynatrace - " +
                    ExceptionUtil.getDetails(e));
            return aRequests;
        }
    }


    /**
     * Builds one request per impacted entity, in array order. An exception mid-loop, such as an
     * element that is not a JSON object, keeps the requests already added and drops the rest.
     */
    public List<ActionRequest> buildVMRequest(HttpServletRequest request, JSONObject payloadJSON) {
        List<ActionRequest> aRequests = new ArrayList<ActionRequest>(0);
        try {
            JSONArray impactedEntities = payloadJSON.getJSONArray("ImpactedEntities");
            aRequests = new ArrayList<ActionRequest>(impactedEntities.length());
            Iterator<Object> iterator = impactedEntities.iterator();
            while (iterator.hasNext()) {
                JSONObject impactedEntity = (JSONObject) iterator.next();
                String ip = getIPAddress(impactedEntity);
                aRequests.add(getVMRequest(request, payloadJSON, ip));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API request for non-K8s env - " +
                    ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    /**
     * In test context this returns the loopback address without calling Dynatrace. Otherwise it
     * fetches the entity's own record and resolves the address by the entity's type, returning an
     * empty string if anything fails.
     */
    public static String getIPAddress(JSONObject impactedEntity) {
           String ipAddress = "";
        try {
            if (TContext.isTest()) {
                return "127.0.0.1";
            }
            String entityId = impactedEntity.getString("entity");
            String entityType = impactedEntity.getString("type");
            JSONObject resultObj = callDynatraceAPI(entityId, entityType);
            ipAddress = getIPAddress(entityType, resultObj);
            return ipAddress;
        } catch (Exception e) {
            s_logger.error("Failed to get IP address using dynatrace API - "
                    + ExceptionUtil.getDetails(e));
        }
        return ipAddress;
    }

    /**
     * Returns null when the call or JSON parsing fails. The lookups that receive that null then
     * throw inside their own try blocks and end with an empty address.
     */
    public static JSONObject callDynatraceAPI(String entityId, String entityType) {
        JSONObject resultObj = null;
        try {
            String authToken = MonitoringToolsLoader.getMonitoringConfigData().getDynatraceAuthToken();
            String endpoint = getEndpointUrl(entityId, entityType);
            s_logger.info("Dynatrace API URL - " + endpoint);
            Map<String, String> httpHeaders = getHeaders(authToken);
            s_logger.info("Invoking Dynatrace API");
            String result = HTTPConnector.getRequest(endpoint, null, null, httpHeaders);
            s_logger.info("Dynatrace API Response - " + result);
            resultObj = new JSONObject(result);
        } catch (Exception e) {
            s_logger.error("Failed to call API for entity " + entityType + " due to, " +
                    ExceptionUtil.getDetails(e));
        }
        return resultObj;
    }

    /**
     * The entity type decides which relationship to follow. A host gives its publicIp directly,
     * and a process instance follows isProcessOf to a host. A process group follows runsOn to a
     * host, and a service or service instance follows runsOn to a process group, which recurses
     * once more to its host. Other listed types leave the address empty, and a type lineantValueOf
     * does not know makes the switch throw, which also ends in an empty address.
     */
    public static String getIPAddress(String entityType, JSONObject resultObj) {
        String ipAddress = "";
        try {
            ENTITYTYPE entityTypeEnum = ENTITYTYPE.lineantValueOf(entityType);
            s_logger.info("Entity enum - " + entityTypeEnum);
            switch (entityTypeEnum) {
                case HOST:
                    ipAddress = resultObj.getString("publicIp");
                    break;
                case PROCESS_GROUP_INSTANCE:
                    ipAddress = getIPAddressFromHostEntities(resultObj, "isProcessOf",
                            entityType, ENTITYTYPE.HOST.toString());
                    break;
                case PROCESS_GROUP:
                    ipAddress = getIPAddressFromHostEntities(resultObj, "runsOn",
                            entityType, ENTITYTYPE.HOST.toString());
                    break;
                case SERVICE_INSTANCE:
                case SERVICE:
                    ipAddress = getIPAddressFromHostEntities(resultObj, "runsOn",
                            entityType, ENTITYTYPE.PROCESS_GROUP.toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get IP Address for entity " + entityType + "due to, "
                    + ExceptionUtil.getDetails(e));
        }
        return ipAddress;
    }

    /**
     * A publicIp on the current record ends the walk at once. Otherwise only the first id under
     * fromRelationships.propertyName is fetched as childEntityType and resolved recursively. A
     * missing relationship throws and gives an empty string.
     */
    public static String getIPAddressFromHostEntities(JSONObject resultObj, String propertyName,
            String parentEntityType, String childEntityType) {
        String ipAddress = "";
        try {
            if (resultObj.has("publicIp")) {
                ipAddress = resultObj.getString("publicIp");
                return ipAddress;
            }
            JSONArray childEntities = resultObj.getJSONObject("fromRelationships").getJSONArray(propertyName);
            Iterator<Object> childEntitiesIterator = childEntities.iterator();
            if (childEntitiesIterator.hasNext()) {
                String childEntityId = (String) childEntitiesIterator.next();
                JSONObject response = callDynatraceAPI(childEntityId, childEntityType);
                ipAddress = getIPAddress(childEntityType, response);
            }
        } catch (Exception e) {
            s_logger.error("Failed to get ip address of host for entity " + parentEntityType + " due to, "
                    + ExceptionUtil.getDetails(e));
        }
        return ipAddress;
    }

    /**
     * In test context the IP is forced to loopback. The endpoint comes from
     * NewRelicAlertSourceTransformer and the key from PrometheusAlertSourceTransformer. Fields are
     * set only after all three values are built, so a failure returns a request with none set, and
     * buildVMRequest still adds it.
     */
    public static ActionRequest getVMRequest(HttpServletRequest request, JSONObject payloadJSON, String ip) {
        ActionRequest aRequest = new ActionRequest();
        try {
            s_logger.info("Building VM action request");

            String ipAddr = "";
            if (TContext.isTest()) {
                ipAddr = "127.0.0.1";
            } else {
                ipAddr = ip;
            }
            s_logger.info("IP Address - " + ipAddr);

            String endpoint = NewRelicAlertSourceTransformer.getEndPoint(ipAddr);
            s_logger.info("Endpoint built for action API - " + endpoint);

            String key = PrometheusAlertSourceTransformer.getKey(request);
            s_logger.info("APIKey built for action API");

            List<String> tokens = getTokens(payloadJSON);
            s_logger.info("Tokens built for action API  - " + tokens);

            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            aRequest.setWaitFor(Boolean.FALSE);
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API request - " +
                    ExceptionUtil.getDetails(e));
        }
        return aRequest;
    }

    /**
     * Joins the configured base URL, a path chosen by type, and the entity id, adding a slash only
     * when the base lacks one. For example, base "…/e" with type HOST and id "HOST-1" gives
     * "…/e/api/v1/entity/infrastructure/hosts/HOST-1". An unknown type throws here, and
     * callDynatraceAPI's catch turns that into null.
     */
    public static String getEndpointUrl(String entityId, String entityType) {
        StringBuilder urlBuilder = new StringBuilder();
        String apiUrl = "";
        String apiURL = MonitoringToolsLoader.getMonitoringConfigData().getDynatraceApiUrl();
        ENTITYTYPE entityTypeEnum = ENTITYTYPE.lineantValueOf(entityType);
        switch (entityTypeEnum) {
            case HOST:
                apiUrl = DYNATRACE_V1_API_URL + "hosts/";
                break;
            case PROCESS_GROUP_INSTANCE:
                apiUrl = DYNATRACE_V1_API_URL + "processes/";
                break;
            case PROCESS_GROUP:
                apiUrl = DYNATRACE_V1_API_URL + "process-groups/";
                break;
            case SERVICE_INSTANCE:
            case SERVICE:
                apiUrl = "api/v1/entity/services/";
                break;
            default:
                break;
        }
        urlBuilder.append(apiURL).append(apiURL.endsWith("/") ? apiUrl : "/" + apiUrl).append(entityId);
        return urlBuilder.toString();
    }

    public static Map<String, String> getHeaders(String authToken) {
        Map<String, String> httpHeaders = new HashMap<String, String>();
        // Produces the single header Authorization: "Api-Token <token>".
        httpHeaders.put("Authorization", API_TOKEN + " " + authToken);
        return httpHeaders;
    }

    /**
     * Always returns exactly one action: "capture " plus the token derived from the title and both
     * details, where a missing field counts as an empty string. On failure the action is "capture
     * PROCESS_UNKNOWN" instead.
     */
    public static List<String> getTokens(JSONObject payloadJSON) {
        List<String> tokens = new ArrayList<String>();
        try {
            s_logger.info("getTokens() invoked...");
            String problemTitle = "";
            String problemDetailsHTML = "";
            String problemDetailsText = "";

            if (payloadJSON.has("ProblemTitle")) {
                problemTitle = payloadJSON.getString("ProblemTitle");
            }

            if (payloadJSON.has("ProblemDetailsHTML")) {
                problemDetailsHTML = payloadJSON.getString("ProblemDetailsHTML");
            }

            if (payloadJSON.has("ProblemDetailsText")) {
                problemDetailsText = payloadJSON.getString("ProblemDetailsText");
            }

            s_logger.info("ProblemTitle - " + problemTitle);
            s_logger.info("ProblemDetailsHTML - " + problemDetailsHTML);
            s_logger.info("ProblemDetailsText - " + problemDetailsText);

            String token = PrometheusAlertSourceTransformer.getUniqueToken(problemTitle, problemDetailsHTML,
                    problemDetailsText);

            s_logger.info("Token - " + token);
            tokens.add("capture " + token);
        } catch (Exception e) {
            s_logger.error("Failed to build the unique token for Action API - "
                    + ExceptionUtil.getDetails(e));
            tokens.add("capture PROCESS_UNKNOWN");
        }
        return tokens;
    }

    /**
     * Dynatrace entity types; only HOST, PROCESS_GROUP_INSTANCE, PROCESS_GROUP, SERVICE and
     * SERVICE_INSTANCE have cases in the lookups above.
     */
    private enum ENTITYTYPE {
        HOST,
        APPLICATION_METHOD_GROUP,
        APPLICATION,
        SERVICE_METHOD_GROUP,
        SERVICE,
        SERVICE_INSTANCE,
        PROCESS_GROUP,
        PROCESS_GROUP_INSTANCE;

        /**
         * Case-insensitive lookup by constant name that returns null for an unknown string instead
         * of throwing as valueOf does; a null argument throws.
         */
        public static ENTITYTYPE lineantValueOf(String type) {
            if (type.equalsIgnoreCase(ENTITYTYPE.HOST.toString())) {
                return HOST;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.APPLICATION_METHOD_GROUP.toString())) {
                return APPLICATION_METHOD_GROUP;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.APPLICATION.toString())) {
                return APPLICATION;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.SERVICE_METHOD_GROUP.toString())) {
                return SERVICE_METHOD_GROUP;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.SERVICE.toString())) {
                return SERVICE;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.SERVICE_INSTANCE.toString())) {
                return SERVICE_INSTANCE;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.PROCESS_GROUP.toString())) {
                return PROCESS_GROUP;
            } else if (type.equalsIgnoreCase(ENTITYTYPE.PROCESS_GROUP_INSTANCE.toString())) {
                return PROCESS_GROUP_INSTANCE;
            }
            return null;
        }
    }
}
