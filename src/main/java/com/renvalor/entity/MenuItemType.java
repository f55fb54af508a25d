package com.renvalor.entity;

import javax.servlet.http.HttpServletRequest;

/**
 * An entry of a page menu (the *MenuItemType and *MenuItem enums). build decides for one request
 * whether the entry shows and where it leads.
 */
public interface MenuItemType {

	/**
	 * Builds the entry for this request.
	 */
	MenuItem build(HttpServletRequest request);

	/**
	 * @return the label shown in the menu.
	 */
	String uiText();

	/**
	 * @return the HTML id of the entry ("" for none).
	 */
	String menuId();

	/**
	 * @return true when the entry opens a modal dialog rather than a page.
	 */
	boolean isModal();
}
