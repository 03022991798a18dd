/*
 * A plain mutable bean with a no-argument constructor; the icon resource id starts at 0 and the
 * title at null until their setters run.
 */
package com.solbetor.finder.models.map.sidebar;

/**
 * One entry of the sidebar menu: its icon and the title shown beside it.
 */
public class SidebarItem {

    private int iconResId;
    private String title;

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
