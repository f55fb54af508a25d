/*
 * Builds the top-level navigation menu for a request, choosing each entry's visibility and link
 * from the product offering and from whether the session holds a user attribute. buildMenu visits
 * the constants in declaration order and keeps only entries whose build result is displayed. Three
 * entries carry submenus produced by the sibling enums for tools, resources and profile. With a
 * free offering and no signed-in user, the visitor sees Cool Tools, Pricing and Sign In instead of
 * Dashboard; otherwise Dashboard appears and those three are hidden.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCMenuItemType implements MenuItemType {

    Dashboard("Dashboard", FALSE, "dashboard"),
    CoolTools("Cool Tools", FALSE, "cooltools"),
    Resources("Resources", FALSE, "resources"),
    Blog("Blog", FALSE, "blog"),
    Pricing("Pricing", FALSE, "pricing"),
    SignIn("Sign In", FALSE, ""),
    UserAvatar("My Account", FALSE, "dropdown"),
    /**
     * The single-argument constructor makes this entry not modal, with an empty menuId.
     */
    CloseSession("Close Session");

    private String uiText;
    private Boolean isModal;
    private String menuId;

    private YCMenuItemType(String uiText) {
        this(uiText, FALSE, "");
    }

    private YCMenuItemType(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        List<MenuItem> result = new ArrayList<>(YCMenuItemType.values().length);
        for(YCMenuItemType ycMenuItem : YCMenuItemType.values()) {
            MenuItem menuItem = ycMenuItem.build(request);
            if(menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    public MenuItem build(HttpServletRequest request) {

        boolean isDisplay = FALSE;
        String targetURL  = null;
        List<MenuItem> subMenu = null;
        String newTab = "";

        // Each case sets visibility on its own. targetURL stays null for entries that only open a
        // submenu, and subMenu stays null for plain links.
        switch (this) {

            case Dashboard:
                // Shown for any non-free offering, or for a free offering once the session holds a
                // user. This is the exact complement of the CoolTools, Pricing and SignIn
                // condition.
                if ((AppOffering.isFree() == FALSE) || (request.getSession().getAttribute("user") != null)) {
                    isDisplay = TRUE;
                }
                targetURL = GCHomePageBuilder.getURLWithPrefix(request, "yc-dashboard-calendar.jsp");
                break;

            case CoolTools:
                if ((AppOffering.isFree()) && (request.getSession().getAttribute("user") == null)) {
                    isDisplay = TRUE;
                }
                // The tools submenu is built even when this entry is hidden.
                subMenu = YCCoolToolsMenuItem.buildMenu(request);
                break;

            case Blog:
                isDisplay = TRUE;
                targetURL = YCUtil.blogURL(request);
                newTab = "target=\"_blank\"";
                break;

            case Resources:
                isDisplay = TRUE;
                subMenu = YCResourcesMenuItem.buildMenu(request);
                break;

            case UserAvatar:
                // The profile submenu is built only for a signed-in session. Otherwise subMenu
                // stays null, and the entry is dropped because isDisplay stays false.
                if(request.getSession().getAttribute("user") != null) {
                    isDisplay = TRUE;
                    subMenu = YCMyProfileMenuItem.buildMenu(request);
                }
                break;

            case Pricing:
                if ((AppOffering.isFree()) && (request.getSession().getAttribute("user") == null)) {
                    isDisplay = TRUE;
                }
                targetURL = GCHomePageBuilder.getURLWithPrefix(request, "yc-pricing.jsp");
                newTab = "target=\"_blank\"";
                break;

            case SignIn:
                if ((AppOffering.isFree()) && (request.getSession().getAttribute("user") == null)) {
                    isDisplay = TRUE;
                    targetURL = GCHomePageBuilder.getURLWithPrefix(request, "yc-signin.jsp");
                }
                break;

            case CloseSession:
                // Visibility is decided entirely by AppOffering, while the logout link is computed
                // either way.
                isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
                // The logout URL carries p=ty and an a parameter holding the Base64 form of the
                // App.YC name.
                targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout")
                        + "?"
                        + "p=ty"
                        + "&"
                        + "a"
                        + "="
                        + CodecUtil.base64Encode(App.YC.toString());
                break;
        }

        return new MenuItem(this, isDisplay, targetURL, subMenu, newTab);
    }

    public String uiText() {
        return uiText;
    }

    public String menuId() {
        return menuId;
    }

    public boolean isModal() {
        return isModal;
    }

    @Override
    public String toString() {
        return this.uiText;
    }
}
