/*
 * Produces URL strings and HTML snippets for the home page. Menu, footer and favicon paths come
 * from App.YC whenever AppOffering.isYCrashReport says the request is a yCrash report, and
 * otherwise from the app passed in. Every path is finished by getURLWithPrefix. The logo link
 * depends on the session user and the instance type, and the customer logo strip is built from
 * every CustomerLogo constant.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.entity.CustomerLogo;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCHomePageBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(GCHomePageBuilder.class);
	
	public static final String USER_AVATAR_WHITE_IMG = "assets/new-gc/img/user-avatar.png";
	
	public static final String USER_AVATAR_BLACK_IMG = "assets/new-gc/img/user-avatar-black.png";
	
	
	/**
	 * The request check overrides the app argument completely, so for a yCrash report the caller's
	 * app has no effect. getFooter and getFavIcon follow the same rule.
	 */
	public static String getMenu(HttpServletRequest request, App app) {
		boolean isYC = AppOffering.isYCrashReport(request);
		String menu = isYC ? App.YC.getMenu() : app.getMenu();
		return getURLWithPrefix(request, menu);
	}

	public static String getFooter(HttpServletRequest request, App app) {
		boolean isYC = AppOffering.isYCrashReport(request);
		String footer = isYC ? App.YC.getFooter() : app.getFooter();
		return getURLWithPrefix(request, footer);
	}

	public static String getFavIcon(HttpServletRequest request, App app) {
		boolean isYC = AppOffering.isYCrashReport(request);
		String favIcn = isYC ? App.YC.getFavIcn() : app.getFavIcn();
		return getURLWithPrefix(request, favIcn);
	}
	
	
	/**
	 * Only a signed-in user on a non-dashboard instance goes to the app's dashboard page. A
	 * missing "user" session attribute or a dashboard instance both give the index page.
	 * getSession() creates a session when none exists.
	 */
	public static String getLogoURL(HttpServletRequest request, App app) {
		final User user = (User) request.getSession().getAttribute("user");
		if(user == null) {
			// if user null
			return getURLWithPrefix(request, app.indexPage());
		}
		
		if(CloudUtil.isDashboardInstance()) {
			return getURLWithPrefix(request, app.indexPage());
		} else {
			return getURLWithPrefix(request, app.dashboardPage());
		}
	}
	/**
	 * Plain concatenation with no slash handling, so url must already fit the prefix TextUtil
	 * returns; a null url is appended as the text "null".
	 */
	public static String getURLWithPrefix(HttpServletRequest request, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append(TextUtil.getUrlPrefix(request)).append(url);
		return builder.toString();
	}
	
	
	/**
	 * Decides by App.getApp(null) rather than by the request, unlike getMenu.
	 */
	public static String toolMenuURL(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		if(App.getApp(null) == App.YC) {
			return TextUtil.getUrlPrefix(request) + "yc-dashboard-tools.jsp";
		} else {
			return TextUtil.getUrlPrefix(request) + "ee-index.jsp";
		}
	}
	
	
	
	/**
	 * Logos appear in CustomerLogo declaration order, which is the iteration order of EnumSet. Any
	 * exception, including a null app reaching equals, is logged and the HTML built so far is
	 * returned. The result can be empty or partial but is never null.
	 */
	public static String buildCustomerLogo(App app) {
		StringBuilder builder = new StringBuilder();
		try {
			List<CustomerLogo> customerLogos = new ArrayList<>(EnumSet.allOf(CustomerLogo.class));
			
			
			String altTextSuffix = app.equals(App.GC_EASY) ? " analyses GC logs with GCEasy" : "";
			for( CustomerLogo customerLogo : customerLogos) {
				String fieName = customerLogo.getFileName();
				String alt = customerLogo.getAlt();
				
				builder.append("<li class=\"p-l-15 p-r-15\">").
						append("<strong><img src=\"assets/customer/").append(fieName).append("\"").
						append(" alt=\"").append(alt).append(altTextSuffix).append("\"").
						append("class=\"client_logos\"/></strong>").
						append("</li>");
			}
		} catch (Exception e) {
			s_logger.error("Failed to build customer logo section - " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
}
