/*
 * Maps a menu resource id to its _white counterpart when the app config is not a light theme. Ids
 * without a counterpart, and every id under a light theme, come back unchanged. The config is read
 * from GBApplication.getInstance() on each call.
 */
package com.solbetor.finder.util;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;

public class MenuThemeUtils {

    public static int getThemedMenuId(int menuId) {
        AppSettings settings = GBApplication.getInstance().getConfig();
        if (!settings.isLightTheme()) {
            // A new menu needs a _white variant and a case here; without them, its usual variant
            // is also used when the theme is not light.
            switch (menuId) {
                case R.menu.about_menu: menuId = R.menu.about_menu_white;
                    break;
                case R.menu.barcode_screen_menu: menuId = R.menu.barcode_screen_menu_white;
                    break;
                case R.menu.codentry_menu: menuId = R.menu.codentry_menu_white;
                    break;
                case R.menu.default_menu: menuId = R.menu.default_menu_white;
                    break;
                case R.menu.list_menu: menuId = R.menu.list_menu_white;
                    break;
                case R.menu.main_screen_menu: menuId = R.menu.main_screen_menu_white;
                    break;
                case R.menu.map_screen_menu: menuId = R.menu.map_screen_menu_white;
                    break;
                case R.menu.messages_menu: menuId = R.menu.messages_menu_white;
                    break;
                case R.menu.mode_screen_menu: menuId = R.menu.mode_screen_menu_white;
                    break;
                case R.menu.ncr_menu: menuId = R.menu.ncr_menu_white;
                    break;
                case R.menu.qrscanner_menu: menuId = R.menu.qrscanner_menu_white;
                    break;
                case R.menu.routing_menu: menuId = R.menu.routing_menu_white;
                    break;
                case R.menu.webview_menu: menuId = R.menu.webview_menu_white;
                    break;
                default:
                    break;
            }
        }
        return menuId;
    }
}
