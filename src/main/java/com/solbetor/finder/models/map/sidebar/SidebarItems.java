/*
 * Maps numeric sidebar ids to sidebar items through a single static lookup. Each item gets a
 * drawable icon and a fixed title string. The class is abstract and has only static members, so
 * callers use it without creating an instance.
 */
package com.solbetor.finder.models.map.sidebar;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.AppSettings;

public abstract class SidebarItems {

    /**
     * Returns a new item on every call, or null for any id without a case, so callers must handle
     * null. Ids 10, 14 and 15 have no case, and neither do ids below 1 or above 22.
     */
    public static SidebarItem getSidebarItem(int id, AppSettings appSettings) {
        SidebarItem item = null;
        switch (id) {
            case 1:
                // Ids are matched exactly and the case order has no effect; for example, 13 gives
                // the route planner icon with the title "Routing".
                item = createItem(R.drawable.sidebar_nearme, "Nearme");
                break;
            case 13:
                item = createItem(R.drawable.sidebar_routeplanner, "Routing");
                break;
            case 2:
                item = createItem(R.drawable.sidebar_feedback, "Feedback");
                break;
            case 3:
                item = createItem(R.drawable.sidebar_favorites, "Favorites");
                break;
            case 4:
                item = createItem(R.drawable.sidebar_games, "Games");
                break;
            case 12:
                item = createItem(R.drawable.sidebar_dealsandcoupons, "Globaldeals");
                break;
            case 5:
                item = createItem(R.drawable.sidebar_dealsonly, "Deals");
                break;
            case 6:
                item = createItem(R.drawable.sidebar_loyaltyprogram, "Loyalty");
                break;
            case 7:
                item = createItem(R.drawable.sidebar_search, "Search");
                break;
            case 8:
                item = createItem(R.drawable.sidebar_checkin, "Checkin");
                break;
            case 9:
                item = createItem(R.drawable.sidebar_webviews, "Webview");
                break;
            case 17:
                item = createItem(R.drawable.sidebar_messages, "Messages");
                break;
            case 16:
                item = createItem(R.drawable.sidebar_trucktirecare, "Tirecare");
                break;
            case 18:
                item = createItem(R.drawable.sidebar_home, "Main");
                break;
            case 11:
                item = createItem(R.drawable.sidebar_more, "More");
                break;
            case 21:
                item = createItem(R.drawable.sidebar_share, "Share");
                break;
            case 20:
                item = createItem(R.drawable.sidebar_rate, "Rate");
                break;
            case 19:
                item = createItem(R.drawable.sidebar_scanner, "Scanner");
                break;
            case 22:
                // Titles are fixed English literals rather than string resources, so Android's
                // resource system does not localize them.
                item = createItem(R.drawable.sidebar_ncr, "NCR");
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * Creates a fresh SidebarItem and sets only its icon and title; any other fields keep the
     * values from SidebarItem's own constructor.
     */
    private static SidebarItem createItem(int iconResId, String title) {
        SidebarItem si = new SidebarItem();
        si.setIconResId(iconResId);
        si.setTitle(title);
        return si;
    }

}
