/*
 * Handles a POST that renames the signed-in user, and doPost writes whatever update returns as
 * plain UTF-8 text. update checks the session user, then the name. It then writes the new name
 * through UserDAO, passing the user's current email and password unchanged. On success it reloads
 * the user into the session, so later requests see the new name. Every failure ends in one of the
 * message constants rather than an error status.
 */
package com.renvalor.common.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * /update-personnel-details: the signed-in user changes the name of the profile (parameter
 * "name"). Answers the plain text SUCCESS or a message.
 */
public class UpdatePersonnelDetailsServlet extends HttpServlet {

	private final static Logger s_logger = LogManager.getLogger(UpdatePersonnelDetailsServlet.class);

	public static final String NAME = "name";
	public static final String SUCCESS = "SUCCESS";
	public static final String SESSION_EXPIRED_MSG = "Sorry! It looks your session has expired. Please sign in again.";
	public static final String EMPTY_NAME_MSG = "Please enter name";
	public static final String FAILED_MSG = "Sorry! Failed to update your details. Please try again.";

	/**
	 * Returns the signed-in user (session attribute "user"), or null; never creates a session.
	 */
	public static User getUserFromSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (User) session.getAttribute("user");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		response.setContentType("text/plain; charset=UTF-8");
		// No status code is set, so callers can tell success from failure only by comparing the
		// body with SUCCESS.
		response.getWriter().write(update(request));
	}

	private String update(HttpServletRequest request) {
		try {
			User user = getUserFromSession(request);
			if (user == null) {
				return SESSION_EXPIRED_MSG;
			}
			String name = request.getParameter(NAME);
			if (!StringUtil.isValid(name)) {
				return EMPTY_NAME_MSG;
			}
			UserDAO dao = new UserDAO();
			// The name is trimmed before it is stored, so " x " is stored as "x". Zero changed
			// rows means no user has this id any more.
			if (dao.updateYCMyProfile(name.trim(), user.getEmail(), user.getPassword(), user.getUserId()) == 0) {
				return FAILED_MSG;
			}
			// The fresh row replaces the cached user so the session shows the new name. If the row
			// has gone, select returns null, and setting a null attribute removes the user from
			// the session.
			request.getSession().setAttribute("user", dao.select(user.getUserId()));
			return SUCCESS;
		} catch (Exception e) {
			// Any exception, including the IllegalStateException that UserDAO throws, reaches the
			// user as FAILED_MSG.
			s_logger.error("Failed to update personnel details: " + ExceptionUtil.getDetails(e));
			return FAILED_MSG;
		}
	}
}
