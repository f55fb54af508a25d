/*
 * Defines the entries of the signed-in user's avatar dropdown. buildMenu builds them in
 * declaration order and keeps only displayed items, and FTMenuItemType.UserAvatar calls it to fill
 * its submenu. All three entries share one visibility rule: a user attribute in the session and a
 * non-dashboard instance. The same rule shows the avatar entry itself.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTUserAvatarMenuItem implements MenuItemType {
	MyProfile ("My Profile"),
	PaymentHistory("Payment History"),
	LogOut ("Logout");

	private String uiText;

	private Boolean isModal;
	private String menuId; // CSS ID of the menu item
	
	/**
	 * The single-argument constructor makes every constant non-modal.
	 */
	private FTUserAvatarMenuItem(String uiText) {
		this(uiText, Boolean.FALSE);
	}
	
	private FTUserAvatarMenuItem(String uiText, Boolean isModal) {
		this.uiText = uiText;
		this.isModal = isModal;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for(FTUserAvatarMenuItem gcUserAvatarMenuItem : values()) {
			MenuItem menuItem = gcUserAvatarMenuItem.build(request);
			if(menuItem.display())
				result.add(menuItem);
		}
		return result;
	}
	
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";
		switch(this) {
			case MyProfile:
				// getSession() creates a session if absent, so the user check runs on a live
				// session even for first-time visitors.
				if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()){
					isDisplay = Boolean.TRUE;
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.myProfilePage());
				break;
			case PaymentHistory:
				if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()){
					isDisplay = Boolean.TRUE;
				}
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, App.FAST_THREAD.paymentHistoryPage());
				break;
			case LogOut:
				if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()){
					isDisplay = Boolean.TRUE;
				}
				// Passes only the a parameter, the Base64 of App.FAST_THREAD's string form,
				// without the p parameter that the Close Session link adds.
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout") + "?" + "a" + "=" + CodecUtil.base64Encode(App.FAST_THREAD.toString());
				break;
		}
		return new MenuItem(this, isDisplay, targetURL, newTab);
	}
	
	public String uiText() {
		return this.uiText;
	}
	
	public boolean isModal() {
		return this.isModal;
	}

	public String toString() {
		return uiText;
	}
	public String menuId() {
		return this.menuId ;
	}
}
