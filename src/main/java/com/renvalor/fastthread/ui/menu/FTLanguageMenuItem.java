/*
 * Defines the language switcher entries as an enum whose declaration order is the menu order.
 * buildMenu asks each constant to build its MenuItem from the request and keeps only those marked
 * for display.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.AppOffering;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTLanguageMenuItem implements MenuItemType {
	English ("English"),
	Chinese("Chinese");

	private String uiText;

	private Boolean isModal;
	private String menuId; // CSS ID of the menu item
	
	private FTLanguageMenuItem(String uiText) {
		this(uiText, Boolean.FALSE);
	}
	
	private FTLanguageMenuItem(String uiText, Boolean isModal) {
		this.uiText = uiText;
		this.isModal = isModal;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for(FTLanguageMenuItem ftLanguageMenuItem : values()) {
			MenuItem menuItem = ftLanguageMenuItem.build(request);
			if(menuItem.display())
				result.add(menuItem);
		}
		return result;
	}
	
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";
		// Both constants use the same user-review visibility check, so the two entries are shown
		// or hidden together. Each points at a fixed external address and opens in the same tab,
		// since newTab stays empty.
		switch(this) {
			case English:
				isDisplay = AppOffering.displayUserReviewMenuItem(request); 
				targetURL = "https://tool-en.example";
				break;
			case Chinese:
				isDisplay = AppOffering.displayUserReviewMenuItem(request); 
				targetURL = "https://tool-cn.example";
				break;
		}
		return new MenuItem(this, isDisplay, targetURL, newTab);
	}
	
	public String uiText() {
		return this.uiText;
	}
	
	/**
	 * Every constant reports non-modal.
	 */
	public boolean isModal() {
		return Boolean.FALSE;
	}

	public String toString() {
		return uiText;
	}

	public String menuId() {
		return this.menuId ;
	}
}
