/*
 * Defines the heap-analysis site's navigation menu as enum constants, each carrying its display
 * text. buildMenu walks the constants in declaration order and asks each to build a MenuItem from
 * the current request. It keeps only the items whose display flag is set, so menu order follows
 * constant order. build chooses each constant's target URL and visibility: some entries are always
 * shown, while Tools, UserReviews and CloseSession depend on AppOffering checks against the
 * request.
 */
package com.renvalor.heaphero.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum HeapMenuItemType implements MenuItemType {
	Home("Home"),
	Tools("Tools"),
	Features("Features"),
	FAQ("FAQ"),
	WhyUs("Why Us?"),
	UserReviews("User Reviews"),
	Blog("Blog"),
	CloseSession("Close Session"),

	/**
	 * This semicolon ends the constant list, so new entries go above it, and where they are placed
	 * sets where they appear in the menu.
	 */
	;

	private String uiText;

	private Boolean isModal;

	private String menuId;



	/**
	 * Every constant uses this constructor, so none is modal and each menuId is the empty string.
	 */
	HeapMenuItemType(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}



	HeapMenuItemType(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}


	/**
	 * Builds the menu items that are to be displayed.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request)
	{
		// Capacity equals the number of constants, since at most every item is kept.
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for (HeapMenuItemType heapMenuItem: values()) {
			MenuItem menuItem = heapMenuItem.build(request);

			// Hidden items are still built and then dropped here, so every constant's build runs
			// on each call.
			if( menuItem.display() ) {
				result.add(menuItem);
			}
		}
		return result;
	}

	@Override
	public MenuItem build(HttpServletRequest request) {
		// Items start hidden, so a constant with no case below falls to default and stays hidden
		// with a null URL.
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		// No case assigns subMenu, so every item is built without children.
		List<MenuItem> subMenu = null;
		// newTab holds a raw HTML attribute string rather than a flag, and only Blog sets it, so
		// only that link opens in a new window.
		String newTab = "";

		switch( this ) {
			case Home:
				isDisplay = Boolean.TRUE;
				// Home, Features, FAQ and WhyUs all point at the same page and differ only in the
				// fragment anchor they scroll to.
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "heap-index.jsp") + "#header";
				break;

			case Tools:
				isDisplay = AppOffering.displayToolsMenuItem(request);
				targetURL = GCHomePageBuilder.toolMenuURL(request);
				break;

			case Features:
				isDisplay = Boolean.TRUE;
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "heap-index.jsp") + "#features";
				break;

			case FAQ:
				isDisplay = Boolean.TRUE;
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "heap-index.jsp") + "#faq";
				break;
			case WhyUs:
				isDisplay = Boolean.TRUE;
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "heap-index.jsp") + "#whyus";
				break;
			case Blog:
				isDisplay = Boolean.TRUE;
				targetURL = "https://blog.vendor.example/";
				newTab = "target=\"_blank\"";
				break;

			case UserReviews:
				isDisplay = AppOffering.displayUserReviewMenuItem(request);
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "heap-user-review.jsp");
				break;

			case CloseSession:
				isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
				// The logout URL carries a fixed "p" parameter and an "a" parameter holding the
				// app identifier as encoded by CodecUtil.base64Encode.
				targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout")
						+ "?" + "p=ty"
						+ "&" + "a" + "=" + CodecUtil.base64Encode(App.HEAP_HERO.toString());
				break;
			default:
				break;
		}

		return new MenuItem(this, isDisplay, targetURL, subMenu, newTab);
	}

	public String uiText() {
		return uiText;
	}

	@Override
	public String menuId() {
		return menuId;
	}

	@Override
	public boolean isModal() {
		return isModal;
	}

	@Override
	public String toString() {
		return uiText;
	}
}
