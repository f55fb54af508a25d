/*
 * Every answer is derived on each call from system properties and the request; no state is cached.
 * replaceHost and getCloudReportPrefix both depend on the receiver role and on
 * getDashboardHostURL, while getOrg looks in the request and then in the session. The other
 * helpers pick a storage bucket per app and site, and classify static file paths.
 */
package com.renvalor.util;

import com.renvalor.entity.Org;
import com.renvalor.lang.util.ChinaUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The deployment role of this program and what follows from it. The roles are system properties,
 * off by default: -DdashboardInstance=true (the hosted dashboard), -DreceiverInstance=true (the
 * host that receives the agents' data), and -DdashboardHostURL, the dashboard's address that a
 * receiver puts into the links it hands out.
 */
public class CloudUtil {

	private static final String DASHBOARD_INSTANCE_PROPERTY = "dashboardInstance";
	private static final String RECEIVER_INSTANCE_PROPERTY = "receiverInstance";
	private static final String DASHBOARD_HOST_URL_PROPERTY = "dashboardHostURL";

	private static final String ORG = "org";

	/**
	 * Matched against the end of the lowercased path, so the order of the entries does not matter.
	 */
	private static final List<String> ASSET_SUFFIXES = Arrays.asList(".css", ".js", ".map", ".png", ".jpg", ".jpeg",
			".gif", ".svg", ".ico", ".woff", ".woff2", ".ttf", ".eot");

	/**
	 * @return true when this program runs as the hosted dashboard.
	 */
	public static boolean isDashboardInstance() {
		// Boolean.getBoolean is true only for the value "true" in any case; any other value, or no
		// property, gives false.
		return Boolean.getBoolean(DASHBOARD_INSTANCE_PROPERTY);
	}

	/**
	 * @return true when this program runs as the receiver of the agents' data.
	 */
	public static boolean isReceiverInstance() {
		return Boolean.getBoolean(RECEIVER_INSTANCE_PROPERTY);
	}

	/**
	 * @return the dashboard's address without a trailing '/', or "" when -DdashboardHostURL is unset.
	 */
	public static String getDashboardHostURL() {
		String url = System.getProperty(DASHBOARD_HOST_URL_PROPERTY);
		if (!StringUtil.isValid(url)) {
			return "";
		}
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * @return the org of the request: its "org" attribute, else the session's; null when none.
	 */
	public static Org getOrg(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		// The request attribute is checked first, so an org placed on a child request by
		// setOrgInChildRequest wins over any session.
		Object org = request.getAttribute(ORG);
		if (org instanceof Org) {
			return (Org) org;
		}
		// getSession(false) leaves a request that has no session without one.
		HttpSession session = request.getSession(false);
		org = session != null ? session.getAttribute(ORG) : null;
		return org instanceof Org ? (Org) org : null;
	}

	/**
	 * Hands the parent request's org to a child request built to call another servlet.
	 */
	public static void setOrgInChildRequest(HttpServletRequest parent, MockHttpServletRequest child) {
		Org org = getOrg(parent);
		if (org != null && child != null) {
			child.setAttribute(ORG, org);
		}
	}

	/**
	 * On a receiver instance, puts the dashboard's address in place of the scheme, host and port of
	 * url, so that the links it hands out open on the dashboard. Elsewhere url is returned as it is.
	 */
	public static String replaceHost(String url) {
		if (url == null || !isReceiverInstance()) {
			return url;
		}
		String dashboard = getDashboardHostURL();
		// An unset dashboard address leaves the url unchanged rather than stripping its host.
		if (dashboard.isEmpty()) {
			return url;
		}
		return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(dashboard));
	}

	/**
	 * @return the prefix for report links: the dashboard's address on a receiver instance,
	 *         else urlPrefix.
	 */
	public static String getCloudReportPrefix(String urlPrefix) {
		if (isReceiverInstance()) {
			String dashboard = getDashboardHostURL();
			if (!dashboard.isEmpty()) {
				return dashboard;
			}
		}
		return urlPrefix;
	}

	/**
	 * @return the app's own bucket, with "-cn" on the Chinese site.
	 */
	public static String getDefaultBucketName(App app) {
		String bucket;
		// A null app is treated as NO_APP and so falls to the default bucket.
		switch (app == null ? App.NO_APP : app) {
			case GC_EASY:
				bucket = "gceasydumps";
				break;
			case FAST_THREAD:
				bucket = "fastthreaddumps";
				break;
			case HEAP_HERO:
				bucket = "heapherodumps";
				break;
			default:
				bucket = "ycrashdumps";
				break;
		}
		// On the Chinese site HEAP_HERO gives heapherodumps-cn.
		return ChinaUtil.isChinese() ? bucket + "-cn" : bucket;
	}

	/**
	 * @return true when the servlet path is a static file (under /assets/ or a style, script,
	 *         image or font).
	 */
	public static boolean isAsset(String servletPath) {
		if (servletPath == null) {
			return false;
		}
		// Lowercased with Locale.ROOT so that /IMG/Logo.PNG counts as an asset whatever the
		// server's default locale.
		String path = servletPath.toLowerCase(Locale.ROOT);
		if (path.startsWith("/assets/")) {
			return true;
		}
		for (String suffix : ASSET_SUFFIXES) {
			if (path.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
