package com.renvalor.ycrash.util;

import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Small helpers shared by the incident pages and analysers.
 */
public class YCUtil {

	/** The app name ReportURL uses when a report link names none. */
	public static final String DEFAULT_APP = "yc";

	/** Where the Blog menu points; -DblogURL replaces it. */
	public static final String BLOG_URL = "https://blog.incident-tool.example/";

	/**
	 * @return the monitored app of the incident the request is about (parameter "app"), for the
	 *         per-app thresholds; null when the request names none or only the default "yc".
	 */
	public static String appName(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String app = request.getParameter("app");
		if (!StringUtil.isValid(app) || DEFAULT_APP.equals(app.trim())) {
			return null;
		}
		return app.trim();
	}

	/**
	 * @return the blog address: -DblogURL when set, else BLOG_URL.
	 */
	public static String blogURL(HttpServletRequest request) {
		String url = System.getProperty("blogURL");
		return StringUtil.isValid(url) ? url.trim() : BLOG_URL;
	}
}
