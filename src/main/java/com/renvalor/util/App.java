/*
 * Each constant carries its short code and eleven page paths, read through accessors. getApp
 * decides which constant a request belongs to by checking its sources in a fixed order. decode and
 * fromText turn text from the request or the system property into a constant, and return null on
 * anything unknown so that the next source is tried. Because getApp ends at NO_APP, callers never
 * receive null.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The tools this program serves, with the pages each one links to. The name (toString) is what
 * the database's product columns hold and what the "a" parameter carries in base64.
 */
public enum App {
	/**
	 * Constructor order: code, index, dashboard, pricing, user review, sign-in, profile, payment
	 * history, menu, footer, icon; HEAP_HERO reuses its index page as its dashboard.
	 */
	GC_EASY("gc", "gc-index.jsp", "gc-dashboard.jsp", "pricing.jsp", "gc-user-review.jsp", "gc-signin-modal.jsp",
			"gc-my-profile.jsp", "gc-payment-history.jsp", "gc-menu.jsp", "gc-footer.jsp", "assets/gc/img/favicon.ico"),
	FAST_THREAD("ft", "ft-index.jsp", "ft-dashboard.jsp", "ft-pricing.jsp", "ft-user-review.jsp", "ft-signin-modal.jsp",
			"ft-my-profile.jsp", "ft-payment-history.jsp", "ft-menu.jsp", "ft-footer.jsp", "assets/ft/img/favicon.ico"),
	HEAP_HERO("hh", "heap-index.jsp", "heap-index.jsp", "heap-pricing.jsp", "heap-user-review.jsp", "heap-signin-modal.jsp",
			"heap-my-profile.jsp", "heap-payment-history.jsp", "heap-menu.jsp", "heap-footer.jsp", "assets/heap/img/favicon.ico"),
	YC("yc", "yc-index.jsp", "yc-dashboard-calendar.jsp", "yc-pricing.jsp", "yc-user-review.jsp", "yc-signin.jsp",
			"yc-my-profile.jsp", "yc-payment-history.jsp", "yc-menu.jsp", "yc-footer.jsp", "assets/yc/img/favicon.ico"),
	/** No tool known: the landing page, with the GC tool's account pages. */
	NO_APP("", "index.jsp", "index.jsp", "pricing.jsp", "gc-user-review.jsp", "gc-signin-modal.jsp",
			"gc-my-profile.jsp", "gc-payment-history.jsp", "menu.jsp", "footer.jsp", "assets/img/favicon.ico");

	private final static Logger s_logger = LogManager.getLogger(App.class);

	/** The system property naming the tool of a single-tool deployment (gc, ft, hh, yc or a constant name). */
	private static final String APP_PROPERTY = "app";
	/** Request parameter or attribute holding the base64 of the constant name. */
	private static final String APP_PARAM = "a";
	/** Session attribute holding the App of the signed-in user. */
	private static final String SESSION_APP = "application";

	/**
	 * Short code that fromText accepts besides the constant name; NO_APP's is empty and never
	 * matches.
	 */
	private final String code;
	private final String indexPage;
	private final String dashboardPage;
	private final String pricingPage;
	private final String userReviewPage;
	private final String signInModal;
	private final String myProfilePage;
	private final String paymentHistoryPage;
	private final String menu;
	private final String footer;
	private final String favIcn;

	App(String code, String indexPage, String dashboardPage, String pricingPage, String userReviewPage, String signInModal,
			String myProfilePage, String paymentHistoryPage, String menu, String footer, String favIcn) {
		this.code = code;
		this.indexPage = indexPage;
		this.dashboardPage = dashboardPage;
		this.pricingPage = pricingPage;
		this.userReviewPage = userReviewPage;
		this.signInModal = signInModal;
		this.myProfilePage = myProfilePage;
		this.paymentHistoryPage = paymentHistoryPage;
		this.menu = menu;
		this.footer = footer;
		this.favIcn = favIcn;
	}

	/**
	 * The tool a request is for: the base64 "a" parameter, else the "a" request attribute, else the
	 * session's "application", else -Dapp, else NO_APP. A null request reads -Dapp only. Never null.
	 */
	public static App getApp(HttpServletRequest request) {
		// Each source is tried only when the ones before it gave nothing, so an unreadable "a"
		// parameter still lets the attribute or the session decide.
		if (request != null) {
			App app = decode(request.getParameter(APP_PARAM));
			if (app == null) {
				Object attribute = request.getAttribute(APP_PARAM);
				// An attribute of any type other than String is ignored.
				app = attribute instanceof String ? decode((String) attribute) : null;
			}
			if (app == null) {
				// getSession(false) keeps a lookup from creating a session.
				HttpSession session = request.getSession(false);
				Object sessionApp = session != null ? session.getAttribute(SESSION_APP) : null;
				app = sessionApp instanceof App ? (App) sessionApp : null;
			}
			if (app != null) {
				return app;
			}
		}
		// Reached with a null request or when no request source matched: -Dapp=hh and
		// -Dapp=HEAP_HERO both give HEAP_HERO.
		App app = fromText(System.getProperty(APP_PROPERTY));
		return app != null ? app : NO_APP;
	}

	/**
	 * Decoding errors are logged at info and become null, so a bad parameter falls back instead of
	 * failing the request.
	 */
	private static App decode(String base64Name) {
		if (!StringUtil.isValid(base64Name)) {
			return null;
		}
		try {
			// Trimmed before decoding, so spaces around the parameter do not force a fallback.
			return fromText(CodecUtil.base64Decode(base64Name.trim()));
		} catch (Exception e) {
			s_logger.info("Ignored app parameter '" + base64Name + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the App whose constant name or short code is text (any case), or null.
	 */
	private static App fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}
		// Trimmed so that " hh " from a system property still matches.
		String value = text.trim();
		for (App app : values()) {
			// Case is ignored for both, so "ft", "FT" and "fast_thread" all give FAST_THREAD.
			// NO_APP's empty code is skipped so it cannot match, and the first constant in
			// declaration order wins.
			if (app.name().equalsIgnoreCase(value) || (!app.code.isEmpty() && app.code.equalsIgnoreCase(value))) {
				return app;
			}
		}
		return null;
	}

	/** @return the landing page, relative to the site's address. */
	public String indexPage() {
		return indexPage;
	}

	/** @return the page a signed-in user starts from, relative to the site's address. */
	public String dashboardPage() {
		return dashboardPage;
	}

	/** @return the price list, relative to the site's address. */
	public String pricingPage() {
		return pricingPage;
	}

	/** @return the users' reviews, relative to the site's address. */
	public String userReviewPage() {
		return userReviewPage;
	}

	/** @return the sign-in page, relative to the site's address. */
	public String signInModal() {
		return signInModal;
	}

	/** @return the user's profile page, relative to the site's address. */
	public String myProfilePage() {
		return myProfilePage;
	}

	/** @return the user's payments, relative to the site's address. */
	public String paymentHistoryPage() {
		return paymentHistoryPage;
	}

	/** @return the menu fragment, relative to the site's address. */
	public String getMenu() {
		return menu;
	}

	/** @return the footer fragment, relative to the site's address. */
	public String getFooter() {
		return footer;
	}

	/** @return the icon, relative to the site's address. */
	public String getFavIcn() {
		return favIcn;
	}
}
