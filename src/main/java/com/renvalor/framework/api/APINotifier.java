/*
 * Mails an API caller after its request, if the request asked for it. The API key is resolved
 * through APIServlet.getAPIAccess to its api_access row, the row's user id to a User, and that
 * user's address gets either the report link or the failure text. The whole run sits in one catch,
 * so no failure here reaches the caller's answer.
 */
package com.renvalor.framework.api;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mails the holder of an API key the link of the report their API call made, when the call asks
 * for it.
 */
public class APINotifier {

	private final static Logger s_logger = LogManager.getLogger(APINotifier.class);

	/** Request parameter: "true" asks for the mail. */
	public static final String NOTIFY = "notify";

	/**
	 * Sends the mail to the API key's holder when the parameter "notify" is "true": the report link,
	 * or the failure text when there is no link. Never throws; failures are logged.
	 */
	public static void notifyEmail(String shareURL, HttpServletRequest request) {
		try {
			// parseBoolean ignores case and gives false for null, so a missing parameter, "yes" or
			// "1" all skip the mail.
			if (!Boolean.parseBoolean(request.getParameter(NOTIFY))) {
				return;
			}
			APIAccessData accessData = APIServlet.getAPIAccess(request);
			User user = (accessData != null) ? new UserDAO().select(accessData.getUserId()) : null;
			if (user == null || !StringUtil.isValid(user.getEmail())) {
				s_logger.error("No address to notify for the API request");
				return;
			}
			// The link replaces URL_TOKEN in the body text; a missing link picks the error text
			// instead.
			String body = StringUtil.isValid(shareURL) ? GCAPIServlet.NOTIFICATION_BODY.replace(GCAPIServlet.URL_TOKEN, shareURL)
					: GCAPIServlet.NOTIFICATION_ERROR_BODY;
			EmailSender.send(EmailSender.FROM, user.getEmail(), GCAPIServlet.NOTIFICATION_SUBJECT, body);
		} catch (Exception e) {
			s_logger.error("Failed to notify the API user: " + ExceptionUtil.getDetails(e));
		}
	}
}
