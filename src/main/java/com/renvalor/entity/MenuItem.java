/*
 * Immutable result of MenuItemType.build for one request. Every field is set in the constructors.
 * The short constructor delegates with a null sub menu, so getSubMenu returns null rather than an
 * empty list for entries without children.
 */
package com.renvalor.entity;

import java.util.List;

/**
 * One built menu entry: its type (label, id, modal), whether it shows, its target URL, its sub
 * menu (null for none) and the new-tab attribute text ("" for the same tab).
 */
public class MenuItem {

	private final MenuItemType type;
	private final boolean display;
	private final String targetURL;
	/**
	 * Null marks an entry without children; callers must check before iterating.
	 */
	private final List<MenuItem> subMenu;
	private final String newTab;

	public MenuItem(MenuItemType type, boolean display, String targetURL, List<MenuItem> subMenu, String newTab) {
		this.type = type;
		this.display = display;
		this.targetURL = targetURL;
		this.subMenu = subMenu;
		this.newTab = newTab;
	}

	/**
	 * An entry without a sub menu.
	 */
	public MenuItem(MenuItemType type, boolean display, String targetURL, String newTab) {
		this(type, display, targetURL, null, newTab);
	}

	/**
	 * @return true when the entry is shown for the request it was built for.
	 */
	public boolean display() {
		return display;
	}

	public MenuItemType getType() {
		return type;
	}

	public String getTargetURL() {
		return targetURL;
	}

	/**
	 * @return the sub menu's shown entries, or null when the entry has none.
	 */
	public List<MenuItem> getSubMenu() {
		return subMenu;
	}

	/**
	 * @return the attribute text that opens the target in a new tab (e.g. target="_blank"), or "".
	 */
	public String getNewTab() {
		return newTab;
	}
}
