/*
 * Lists the links of the resources submenu, each constant holding its label and a menuId.
 * buildMenu builds the constants in declaration order and keeps the displayed ones. build marks
 * every constant for display with a new-tab attribute. Three entries use fixed absolute addresses,
 * while EBooks is resolved against the request through GCHomePageBuilder so it follows the
 * request's URL prefix.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCResourcesMenuItem implements MenuItemType {

    /**
     * All four constants use the three-argument constructor, so no constant here reaches the
     * single-argument one.
     */
    Docs("Docs", FALSE, "docs"),
    EBooks("e-Books", FALSE, "e-books"),
    Community("Community", FALSE, "community"),
    Videos("Videos", FALSE, "videos");

    private String uiText;
    private Boolean isModal;
    private String menuId;

    private YCResourcesMenuItem(String uiText) {
        this(uiText, FALSE, "");
    }

    private YCResourcesMenuItem(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        List<MenuItem> result = new ArrayList<>(YCResourcesMenuItem.values().length);
        for(YCResourcesMenuItem ycResourcesMenuItem : YCResourcesMenuItem.values()) {
            MenuItem menuItem = ycResourcesMenuItem.build(request);
            if(menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    public MenuItem build(HttpServletRequest request) {

        boolean isDisplay = FALSE;
        String targetURL  = null;
        String newTab = "";

        // A constant without a case here would keep isDisplay false and vanish from the submenu.
        switch (this) {

            case Docs:
                isDisplay = TRUE;
                targetURL = "https://docs.incident-tool.example";
                newTab = "target=\"_blank\"";
                break;
            case EBooks:
                isDisplay = TRUE;

                // A relative page name turned into a request-aware URL, unlike the hard-coded
                // addresses of the other cases.
                targetURL = GCHomePageBuilder.getURLWithPrefix(request, "e-books.jsp");
                newTab = "target=\"_blank\"";
                break;
            case Community:
                isDisplay = TRUE;
                targetURL = "https://answers.incident-tool.example/";
                newTab = "target=\"_blank\"";
                break;
            case Videos:
                isDisplay = TRUE;
                targetURL = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
                newTab = "target=\"_blank\"";
                break;
        }

        return new MenuItem(this, isDisplay, targetURL, newTab);
    }

    public String uiText() {
        return uiText;
    }

    public boolean isModal() {
        return isModal;
    }

    @Override
    public String toString() {
        return this.uiText;
    }

    public String menuId() {
        return menuId;
    }
}
