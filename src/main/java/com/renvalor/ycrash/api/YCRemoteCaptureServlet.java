package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Protocol;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCRemoteCaptureServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServlet.class);
	
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String TOKEN = "token";
	public static final String PROTOCOL = "protocol";
	public static final String CONTENT_TYPE = "application/json";
	public static final String ACTION_PREFIX = "capture ";
	public static final String PROCESS_UNKNOWN = "PROCESS_UNKNOWN";
	public static final String ACTION_API = "/action";
	public static final String SUCCESS_MSG = "Successfully invoked action API.";
	public static final String ERROR_MSG = "Sorry! Something went wrong.";
	public static final String PROCESS_EXPECTION_MSG = "Failed to identify process. To identify the process correctly <a href = \"https://docs.vendor.example/faq/identifying-process.html\" target = \"_blank\" class = \"help-text\">refer here</a>.";
	public static final String EXPECTION_MSG = "Failed to establish connection.<br/>" 
            + "1. Validate whether Protocol, Host, Port is correct. <br/>"
            + " 2. Make sure <a href = \"https://docs.vendor.example/agent/activate-action-api.html\" target = \"_blank\" class=\"color-green\">Action API</a> is enabled on the yCrash agent on the host. <br/>"
            + " 3. Check whether you have whitelisted the host/ip.";
	private static final String LICENSEE_NAME = "Licensee";
	private static final String WHITELIST_HOST = "whitelist";
	private static final String NO_WHITELIST="Sorry! You've not whitelisted Host/IP: ";
	private static final String FAILED_HOST_VALIDATION ="Sorry! Failed to validate host.";
	
    public  void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		doProcess(request, response);
		
	}

    public  void doPost(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, ServletException {
    	
    	doProcess(request, response);
    	
    }
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Response res = new Response();
		// The writer is obtained before the try so the finally block can always write the
		// response, whatever path is taken.
		PrintWriter out = response.getWriter();
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("UTF-8");

		try {
			String host = request.getParameter(HOST);
			String port = request.getParameter(PORT);
			String token = request.getParameter(TOKEN);
			String protocol = request.getParameter(PROTOCOL);
			
			if(!validate(host, port, protocol, res)) {
				return;
			}
			
			boolean isTightSecure = SecurityUtil.isTightSecure(request);
			if (isTightSecure && (!isSecureParams(protocol, host, port, token, res) || !SecurityUtil.isCSRFRequest(request, request.getHeader("yc-csrf-token")))) {
				return;
			}
			if(isTightSecure && !(isValidHost(host, res))) {
				return;
			}
			String apiURL = new StringBuilder().append(protocol).append(":").append("//").append(host).append(":").append(port).append(ACTION_API).toString();
			String apiRequest = buildRequest(token, request);
			Map<String, String> httpHeaders = null;
			String apiResponse = HTTPConnector.postRequest(apiURL, apiRequest, CONTENT_TYPE, httpHeaders);
			JSONObject jsonResponse = new JSONObject(apiResponse);
			// A reply with no Code key makes getInt throw, which the catch below turns into the
			// connection-failure message.
			if (jsonResponse.getInt("Code") < 0) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(ERROR_MSG);
				// The agent's raw reply is returned as the result so the caller can see why the
				// action failed.
				res.setResults(apiResponse);
				return;
			}
			res.setStatus(Boolean.TRUE);
			res.setMessage(SUCCESS_MSG);
			// Only the first dashboard URL is returned. If the key is missing, the JSONException
			// message is matched by getUserFriendlyMessage and yields the process-identification
			// hint.
			res.setResults(jsonResponse.getJSONArray("DashboardReportURLs").getString(0));			
		} catch (Exception e) {
			s_logger.error("Failed to collect artifacts from remote using action api - " + ExceptionUtil.getDetails(e));
			String errorMessage = getUserFriendlyMessage(e.getMessage());
			res.setStatus(Boolean.FALSE);
			res.setMessage(errorMessage);
			
			return;
		} finally {
			// Runs after every return above, so validation failures also reach the client as a
			// serialized Response.
			out.print(new Gson().toJson(res));
			out.flush();
		}
	}
	
	/*
	 *  following is the structure for request payload: 
	 *  Payload Example:
	        {
	            "key": "<ou>@<api-key>",
	            "actions":["capture PROCESS_UNKNOWN"],
	            "waitFor": true
	        }            
	 */
	private static String buildRequest(String token, HttpServletRequest req) {
		// If building fails, the empty string is returned and doProcess still posts it.
		String request = "";
		try {
			Org org = CloudUtil.getOrg(req);		
			StoreMan storeMan = new StoreMan(org);		
			String OU = storeMan.defaultOU(org);
			String apiKey = EEHomePageBuilder.getApiKey(req);
			String key = OU + "@" + apiKey;
			// Token "1234" gives the action "capture 1234"; a blank token gives "capture
			// PROCESS_UNKNOWN".
			String action = ACTION_PREFIX + ((StringUtil.isValid(token))? token : PROCESS_UNKNOWN);
			ArrayList<String> actionList = new ArrayList<String>(1);
			actionList.add(JSONObject.quote(action));
			// JSONObject.quote escapes the key and the action, and the list's toString supplies
			// the brackets, so the actions field becomes ["capture 1234"].
			request = "{ \"key\": " + JSONObject.quote(key) + ", \"actions\": " + actionList + ", \"waitFor\": true }";
			// The key carries the API key, so only the actions are logged
			s_logger.info("Action API request - actions: " + actionList);
		} catch (Exception e) {
			s_logger.info("Failed to build request for action API - " + e);
		}
		return request;
	}
	
	/**
	 * Collects every missing field into one message; for example, missing host and protocol give
	 * "Host IP is not valid, Please select protocol".
	 */
	private static boolean validate(String host, String port, String protocol, Response res) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtil.isValid(host)) {
			builder.append("Host IP is not valid");
		}
		if (!StringUtil.isValid(port)) {
			builder.append(((builder.length() > 0) ? ", Port is not valid" : "Port is not valid"));
		}
		if (!StringUtil.isValid(protocol)) {
			builder.append(((builder.length() > 0) ? ", Please select protocol" : "Please select protocol"));
		}
		
		if (builder.length() > 0) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.toString());
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;		
	}

	/**
	 * Returns the licence's licensee feature with spaces removed, so "Some Name" becomes
	 * "SomeName". It returns "" when the feature is blank or reading the licence fails.
	 */
	public static String getLicenseeName() {
		try {
			LicenseManager manager = LicenseManager.getInstance();			
			String licenseeName = manager.getFeature(LICENSEE_NAME);
			if (!StringUtil.isValid(licenseeName)) {
				return "";
			}
			return licenseeName.replace(" ", "");
		} catch (Exception e) {
			s_logger.error("Failed to retrive licensee name from the license.lic file - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Chooses the message by matching the exception text: a missing DashboardReportURLs key means
	 * the agent answered but found no process, and anything else is treated as a connection
	 * problem.
	 */
	public static String getUserFriendlyMessage(String errorMessage) {
		if (errorMessage != null && errorMessage.contains("JSONObject[\"DashboardReportURLs\"] not found")) {
			return PROCESS_EXPECTION_MSG;
		}
		return EXPECTION_MSG;
	}
	
	private static boolean isSecureParams(String protocol, String host, String port, String token, Response res) throws IOException {
		StringBuilder builder = new StringBuilder();
		// Protocol must equal http or https ignoring case; failing fields are listed together, so
		// a bad port and token give "Port, Token is not valid."
		if (!Protocol.HTTP.toString().equalsIgnoreCase(protocol) && !Protocol.HTTPS.toString().equalsIgnoreCase(protocol)) {
			builder.append("Protocol");
		}
		if (!SecurityUtil.isSecureInput(host)) {
			builder.append(builder.length() == 0 ? "Host" : ", Host");
		}
		if (!SecurityUtil.isSecureInput(port)) {
			builder.append(builder.length() == 0 ? "Port" : ", Port");
		}
		if (!SecurityUtil.isSecureInput(token)) {
			builder.append(builder.length() == 0 ? "Token" : ", Token");
		}
		if(builder.length() > 0) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.append(" is not valid.").toString());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	private static boolean isValidHost(String host, Response res) {
		try {
			// With the whitelist system property unset or blank, every host is rejected.
			String whitelist = System.getProperty(WHITELIST_HOST);
			if (!StringUtil.isValid(whitelist)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NO_WHITELIST + host);
				return Boolean.FALSE;
			}
			
			// Matching is exact with no trimming, so "a,b" accepts host "b" but "a, b" does not.
			List<String> list = Arrays.asList(whitelist.split(","));
			if (!list.contains(host)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NO_WHITELIST + host);
				return Boolean.FALSE;
			}			
		} catch (Exception e) {
			s_logger.error("Failed to validate whitlisted host - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_HOST_VALIDATION);
			return Boolean.FALSE;			
		}
		return Boolean.TRUE;
	}	
}
