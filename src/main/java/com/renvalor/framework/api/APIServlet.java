/*
 * Finds the caller's API key and its api_access row, and writes error answers, for the API
 * servlets that extend this class. getAPIKey reads the key, getAPIAccess cuts it to the part after
 * '@' and looks it up, and writeErrorResponse serialises a fault through BaseAPIResponseBuilder in
 * the caller's format. All three are static, so helpers such as APINotifier use them without a
 * servlet instance.
 */
package com.renvalor.framework.api;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What every API servlet shares: where the caller's API key is read from, and how a failure is
 * answered.
 */
public class APIServlet extends HttpServlet {

	private final static Logger s_logger = LogManager.getLogger(APIServlet.class);

	/** The request parameter, or session attribute, that carries the API key. */
	public static final String API_KEY = "apiKey";

	/**
	 * @return the API key of the request parameter "apiKey", else of the session attribute
	 *         "apiKey" (set on the child requests of a bundle upload); null when neither is set.
	 */
	public static String getAPIKey(HttpServletRequest request) {
		// The parameter wins over the session, so a request carrying both is judged by its
		// parameter's key.
		String apiKey = request.getParameter(API_KEY);
		if (StringUtil.isValid(apiKey)) {
			return apiKey.trim();
		}
		// getSession(false) looks a session up without creating one, so a plain API call leaves no
		// session behind.
		HttpSession session = request.getSession(false);
		Object sessionKey = (session != null) ? session.getAttribute(API_KEY) : null;
		return (sessionKey instanceof String && StringUtil.isValid((String) sessionKey)) ? ((String) sessionKey).trim() : null;
	}

	/**
	 * Looks the request's API key up in api_access. A key may come as "ou@key", as the agents send
	 * it; the part after the last '@' is looked up.
	 *
	 * @return the key's row, or null when the request has no key or an unknown one
	 */
	public static APIAccessData getAPIAccess(HttpServletRequest request) {
		String apiKey = getAPIKey(request);
		if (apiKey == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no '@', so substring(0) keeps the whole key; "ou@abc"
		// looks up "abc", and "a@b@c" looks up "c".
		return new APIAccessDAO().selectAPIAccessByAPIKey(apiKey.substring(apiKey.lastIndexOf('@') + 1));
	}

	/**
	 * Writes a failure answer: msg as the reason and the cause's message (or msg) as the details.
	 * Never throws; a failure to write is only logged.
	 */
	public static void writeErrorResponse(HttpServletResponse response, Throwable cause, String msg,
			AcceptType acceptType, String xmlRootElement) {
		try {
			// With a null cause, as isAuthorized passes, the details repeat msg.
			String details = (cause != null && StringUtil.isValid(cause.getMessage())) ? cause.getMessage() : msg;
			String answer = (String) BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), msg,
					details, acceptType, xmlRootElement, Boolean.FALSE);
			HttpResponseUtil.writeResponse(response, answer, acceptType);
		} catch (Exception e) {
			s_logger.error("Failed to write the error response: " + ExceptionUtil.getDetails(e));
		}
	}
}
