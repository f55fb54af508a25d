/*
 * Supplies the account dropdown entries that YCMenuItemType attaches under the user avatar.
 * buildMenu builds each constant in declaration order and keeps the displayed ones. Only Logout
 * has a case in build, so Settings always comes out hidden and is left out of the list.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCMyProfileMenuItem implements MenuItemType {

    Settings("Settings"),
    Logout("Logout");

    private String uiText;
    private Boolean isModal;
    private String menuId;

    /**
     * Not modal, with an empty menuId.
     */
    private YCMyProfileMenuItem(String uiText) {
        this(uiText, FALSE, "");
    }

    private YCMyProfileMenuItem(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        List<MenuItem> result = new ArrayList<>(YCMyProfileMenuItem.values().length);
        for(YCMyProfileMenuItem ycMyProfileMenuItem : YCMyProfileMenuItem.values()) {
            MenuItem menuItem = ycMyProfileMenuItem.build(request);
            if(menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    public MenuItem build(HttpServletRequest request) {

        boolean isDisplay = FALSE;
        String targetURL  = null;
        String newTab  = "";

        switch (this) {

            case Logout:
                // Shown only when the session holds a user attribute, which the avatar entry in
                // YCMenuItemType already requires before it builds this submenu.
                if (request.getSession().getAttribute("user") != null) {
                    isDisplay = TRUE;
                }
                // Points at the logout path with a single a parameter holding the Base64 form of
                // the App.YC name. Unlike the top-level Close Session link, it has no p parameter.
                targetURL = GCHomePageBuilder.getURLWithPrefix(request, "./logout")
                        + "?"
                        + "a"
                        + "="
                        + CodecUtil.base64Encode(App.YC.toString());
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
