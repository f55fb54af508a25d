package com.renvalor.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the address of this program as a request reached it, for the links it hands out.
 */
public class URLBuilder {

	private final static Logger s_logger = LogManager.getLogger(URLBuilder.class);

	/**
	 * @return scheme://host[:port]/context of the request, without a trailing '/'; "" for a null request.
	 */
	public static String urlPrefix(HttpServletRequest request) {
		return urlPrefix(request, Boolean.FALSE);
	}

	/**
	 * Like {@link #urlPrefix(HttpServletRequest)}; with overrideLocalHost true, a request made to
	 * localhost gets this machine's network name instead, so that the links work from other hosts.
	 */
	public static String urlPrefix(HttpServletRequest request, Boolean overrideLocalHost) {
		if (request == null) {
			return "";
		}
		String scheme = request.getScheme();
		String host = request.getServerName();
		int port = request.getServerPort();
		if (Boolean.TRUE.equals(overrideLocalHost) && isLocalHost(host)) {
			host = localHostName(host);
		}
		StringBuilder builder = new StringBuilder().append(scheme).append("://").append(host);
		boolean defaultPort = port <= 0 || ("http".equalsIgnoreCase(scheme) && port == 80)
				|| ("https".equalsIgnoreCase(scheme) && port == 443);
		if (!defaultPort) {
			builder.append(':').append(port);
		}
		String contextPath = request.getContextPath();
		if (contextPath != null && !contextPath.equals("/")) {
			builder.append(contextPath);
		}
		return builder.toString();
	}

	private static boolean isLocalHost(String host) {
		return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
	}

	private static String localHostName(String fallback) {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			s_logger.error("Failed to find this machine's name: " + ExceptionUtil.getDetails(e));
			return fallback;
		}
	}
}
