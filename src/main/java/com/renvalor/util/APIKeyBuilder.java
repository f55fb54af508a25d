/*
 * Resolves the key in two steps, each guarded so that a failure only logs and moves on. The
 * signed-in user's API key from the database comes first, then the licence's User No.
 */
package com.renvalor.util;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.User;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the API key that the agents should send.
 */
public class APIKeyBuilder {

	private final static Logger s_logger = LogManager.getLogger(APIKeyBuilder.class);

	/** The licence feature holding the licensee's key (USER_NO). */
	private static final String USER_NO = "User No";

	/**
	 * @return the API key of the signed-in user, else the licence's "User No"; null when neither
	 *         is known. The request may be null.
	 */
	public static String getUserNoKey(HttpServletRequest request) {
		// getSession(false) never creates a session, so a visitor without one goes straight to the
		// licence.
		HttpSession session = request != null ? request.getSession(false) : null;
		Object user = session != null ? session.getAttribute("user") : null;
		if (user instanceof User) {
			try {
				APIAccessData access = new APIAccessDAO().selectAPIAccessByUserId(((User) user).getUserId());
				if (access != null && StringUtil.isValid(access.getApiKey())) {
					return access.getApiKey();
				}
			} catch (Exception e) {
				s_logger.error("Failed to read the user's API key: " + ExceptionUtil.getDetails(e));
			}
		}
		try {
			String userNo = LicenseManager.getInstance().getFeature(USER_NO);
			// A blank User No gives null; a set one is trimmed.
			return StringUtil.isValid(userNo) ? userNo.trim() : null;
		} catch (Exception e) {
			s_logger.error("Failed to read " + USER_NO + " from the licence: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
