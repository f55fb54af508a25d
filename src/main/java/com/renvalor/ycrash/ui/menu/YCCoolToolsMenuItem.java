/*
 * Defines the fixed entries of a tools submenu and turns them into MenuItem objects for a request.
 * buildMenu walks the constants in declaration order, asks each one to build itself, and keeps
 * only those marked for display, so reordering the constants reorders the menu. Every constant is
 * shown and opens in a new browser tab. The first three point to absolute addresses and the last
 * two to relative page names.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCCoolToolsMenuItem implements MenuItemType {

    GCeasy("GCeasy"),
    FastThread("fastThread"),
    HeapHero("HeapHero"),
    TopCommand("top command"),
    BuggyApp("BuggyApp");

    /**
     * Label shown in the menu. toString also returns it, so concatenating a constant yields this
     * label rather than the constant name.
     */
    private String uiText;
    private Boolean isModal;
    /**
     * No constructor assigns this, so menuId() returns null for every constant.
     */
    private String menuId;

    private YCCoolToolsMenuItem(String uiText) {
        this(uiText, FALSE);
    }

    private YCCoolToolsMenuItem(String uiText, Boolean isModal) {
        this.uiText = uiText;
        this.isModal = isModal;
    }

    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        List<MenuItem> result = new ArrayList<>(YCCoolToolsMenuItem.values().length);
        for(YCCoolToolsMenuItem ycCoolToolsMenuItem : YCCoolToolsMenuItem.values()) {
            MenuItem menuItem = ycCoolToolsMenuItem.build(request);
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

        // Every constant has a case here. A constant added without one keeps isDisplay false, and
        // buildMenu drops it.
        switch (this) {

            case GCeasy:
                isDisplay = TRUE;
                targetURL = "https://gc-analyzer.example/";
                // HTML attribute text handed to the link markup so the target opens in a new tab.
                newTab = "target=\"_blank\"";
                break;
            case FastThread:
                isDisplay = TRUE;
                targetURL = "https://thread-analyzer.example/";
                newTab = "target=\"_blank\"";
                break;
            case HeapHero:
                isDisplay = TRUE;
                targetURL = "https://heap-analyzer.example/";
                newTab = "target=\"_blank\"";
                break;
            case TopCommand:
                isDisplay = TRUE;
                targetURL = "yc-top-analyzer.jsp";
                newTab = "target=\"_blank\"";
                break;
            case BuggyApp:
                isDisplay = TRUE;
                targetURL = "bg-index.jsp";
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
