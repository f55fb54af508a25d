/*
 * Static helpers for reading and writing cookies. addCookie always writes on COOKIE_PATH, so a
 * later call with the same name and max age 0 replaces the cookie and removes it.
 */
package com.renvalor.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The cookie helpers of the sign-in (e.g. the REMEMBER_ME cookie). The sign-in itself is done by
 * the sign-in service.
 */
public class SignInServletInternal {

	/**
	 * Every cookie is set on this path, so that setting it again with max age 0 removes it.
	 */
	public static final String COOKIE_PATH = "/";

	/**
	 * Returns the value of the request's cookie with this name, or null.
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null, not an empty array, when the request carries no cookies.
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// When several cookies share a name, the first one sent wins.
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * Sets an HttpOnly cookie on COOKIE_PATH for maxAge seconds; a null value with maxAge 0
	 * removes it.
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, int maxAge) {
		// A null value is written as an empty string.
		Cookie cookie = new Cookie(name, value == null ? "" : value);
		cookie.setPath(COOKIE_PATH);
		cookie.setHttpOnly(true);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}
}
