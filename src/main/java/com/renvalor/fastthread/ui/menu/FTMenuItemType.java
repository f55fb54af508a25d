/*
 * Defines the top navigation menu as an enum, and the declaration order of the constants is the
 * order of the entries. buildMenu calls build on each constant and keeps only the items marked for
 * display. build decides visibility mostly from whether the session holds a user attribute and
 * whether CloudUtil reports a dashboard instance. Signed-out visitors or dashboard instances are
 * offered Home, Features, Sign In and Tools. Signed-in users elsewhere see Dashboard and the
 * avatar submenu from FTUserAvatarMenuItem.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTMenuItemType implements MenuItemType {
	Home 					("Home",Boolean.FALSE, "home"),
	Dashboard				("Dashboard", Boolean.FALSE, "dashboard"),
	Blog					("Blog", Boolean.FALSE, "blog"),
	/**
	 * Uses the one-argument constructor, so it is non-modal with an empty menu id; its link is the
	 * index page plus the #features anchor.
	 */
	Features				("Features"), // Target to division
	Pricing 				("Pricing", Boolean.FALSE, "pricing"),
	UserReviews				("User Reviews",Boolean.FALSE, "reviews"),
	FAQ						("FAQ",Boolean.FALSE, "FAQ"),
	UserAvatar				("My Account", Boolean.FALSE, "dropdown"),
	Tools 					("Tools", Boolean.FALSE,"tool"),
	/**
	 * The only constant created as modal; its target is the sign-in modal path.
	 */
	SignIn 					("Sign In", Boolean.TRUE,""),
	CloseSession			("Close Session", Boolean.FALSE, "home");
	
	private String uiText;

	private Boolean isModal;
	private String menuId; // CSS ID of the menu item
	
	private FTMenuItemType(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}
	
	private FTMenuItemType(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem> (values().length);
		for(FTMenuItemType ftMenuItem : values()) {
			MenuItem menuItem = ftMenuItem.build(request);
			if(menuItem.display())
				result.add(menuItem);
		}
		return result;
	}
	
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		List<MenuItem> subMenu = null;
		String newTab = "";
		switch(this) {
			case Home:
				// getSession() without an argument creates a session when none exists, so this
				// user check never sees a null session.
				if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
					isDisplay = Boolean.TRUE;
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.indexPage());
				break;
			case Blog:
				// Blog and FAQ have no condition and are always displayed.
				isDisplay = Boolean.TRUE;
				targetURL = "https://blog.product.example";
				newTab = "target=\"_blank\"";
				break;
			case Features:
				if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
					isDisplay = Boolean.TRUE;
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.indexPage()) + "#features";
				break;
			case Pricing:
				// Shown only for a free offering that is neither enterprise nor enterprise-hosted,
				// when ChinaUtil does not report Chinese and the instance is not a dashboard; the
				// link opens in a new tab.
				if(AppOffering.isFree() && !AppOffering.isEnterpriseHosted() && !AppOffering.isEnterprise() 
						&& !ChinaUtil.isChinese() && !CloudUtil.isDashboardInstance()) {
					isDisplay = Boolean.TRUE;
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.pricingPage());
				newTab = "target=\"_blank\"";// open in new tab
				break;
			case UserReviews:
				isDisplay = AppOffering.displayUserReviewMenuItem(request); 
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.userReviewPage());
				newTab = "target=\"_blank\"";// open in new tab
				break;
			case FAQ:
				isDisplay = Boolean.TRUE;
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.indexPage()) + "#faq";
				break;
			case SignIn:
				// Even for a signed-out visitor, AppOffering's answer decides; otherwise the entry
				// keeps the default of hidden.
				if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
					isDisplay = AppOffering.displaySignInMenuItem(request);
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.signInModal());
				break;
			case Dashboard:
				if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()) {
					isDisplay = Boolean.TRUE;
				}else {
					isDisplay = Boolean.FALSE;
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.dashboardPage());
				break;
			case Tools:
				if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
					isDisplay = AppOffering.displayToolsMenuItem(request);
				}
				targetURL = GCHomePageBuilder.toolMenuURL(request);
				break;
			case UserAvatar:
				// The submenu is built on every call, even when the avatar entry itself is hidden,
				// and this entry keeps a null target URL.
				if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()){
					isDisplay = Boolean.TRUE;
				}
				subMenu = FTUserAvatarMenuItem.buildMenu(request);
				break;
			case CloseSession:
				// Signed-in users on a non-dashboard instance never see Close Session; under that
				// same condition the avatar submenu shows Logout.
				if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()){
					isDisplay = Boolean.FALSE;
				} else {
					isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
				}
				// The query carries p=ty plus a, the Base64 of App.FAST_THREAD's string form; the
				// avatar Logout link sends only a.
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout") + "?" + "p" + "=" + "ty" + "&" + "a" + "=" + CodecUtil.base64Encode(App.FAST_THREAD.toString());
				break;
		}
		return new MenuItem(this, isDisplay, targetURL, subMenu, newTab);
	}
	
	public String uiText() {
		return this.uiText;
	}

	public String menuId() {
		return this.menuId ;
	}
	
	public boolean isModal() {
		return this.isModal;
	}
	
	public String toString() {
		return uiText;
	}
}
