/*
 * Holds a site's menu in three string-keyed maps: titles and filters by menu level, and sell
 * objects by id or barcode. Callers fill it through setTitle, putSell and the lists that getFilter
 * hands out, and read it back the same way. getAssetNames walks every level to list the images the
 * entries name.
 */
package com.norsarel.conveniencego.util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-store menu of a site: for each filter (menu level, "root" first) its title and entries,
 * and the sells (items for sale) by id or barcode.
 */
public class MenuData {

    /**
     * The entries of one menu level. An entry has img, body, layout and either sellid or
     * gotofilter with headline.
     */
    public static class Filter {
        private final List<JSONObject> sells = new ArrayList<JSONObject>();

        /**
         * Gives the live list, so adding to it changes the menu itself.
         */
        public List<JSONObject> getSells() {
            return sells;
        }
    }

    private final Map<String, String> titles = new HashMap<String, String>();
    private final Map<String, Filter> filters = new HashMap<String, Filter>();
    private final Map<String, JSONObject> sells = new HashMap<String, JSONObject>();
    private boolean scanEnabled;

    /**
     * The title of a menu level, or "" when it has none.
     */
    public String getTitle(String filter) {
        String title = titles.get(filter);
        return (title != null) ? title : "";
    }

    public void setTitle(String filter, String title) {
        titles.put(filter, title);
    }

    /**
     * The menu level, created empty when the menu does not have it.
     */
    public Filter getFilter(String filter) {
        Filter f = filters.get(filter);
        // The new empty level is stored, so later calls get the same object, along with any
        // entries added to its list.
        if (f == null) {
            f = new Filter();
            filters.put(filter, f);
        }
        return f;
    }

    /**
     * The sell with this id (name, price, ItemExternalID, carwash), or null.
     */
    public JSONObject getSell(String sellId) {
        return sells.get(sellId);
    }

    public void putSell(String sellId, JSONObject sell) {
        sells.put(sellId, sell);
    }

    /**
     * The image files the menu entries show (their img), each named once.
     */
    public List<String> getAssetNames() {
        List<String> names = new ArrayList<String>();
        // Levels come from a HashMap, so the order of the names is not defined. contains keeps
        // each image only once, and entries with no img are skipped.
        for (Filter filter : filters.values()) {
            for (JSONObject entry : filter.getSells()) {
                String img = entry.optString("img", null);
                if ((img != null) && !names.contains(img)) {
                    names.add(img);
                }
            }
        }
        return names;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setScanEnabled(boolean scanEnabled) {
        // Stays false until set; the map contents do not change it.
        this.scanEnabled = scanEnabled;
    }
}
