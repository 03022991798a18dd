/*
 * Builds a list of MenuItem2 objects from one kind or from a list of kinds, and converts them back
 * into numeric indexes through MenuItem2.toIndex.
 */
package com.solbetor.finder.models.map.events;

import com.solbetor.finder.models.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class MenuItemList {
    private List<MenuItem2> items;

    /**
     * Kinds keep their input order and duplicates are kept; a null list throws
     * NullPointerException in the loop.
     */
    public MenuItemList(List<MenuItem2.Kind> kinds) {
        List<MenuItem2> list = new ArrayList<>();
        for (MenuItem2.Kind k : kinds) {
            list.add(new MenuItem2(k));
        }
        items = list;
    }
    public MenuItemList(MenuItem2.Kind kind) {
        List<MenuItem2> list = new ArrayList<>();
        list.add(new MenuItem2(kind));
        this.items = list;
    }

    /**
     * Returns a new list on each call; for example, kinds [Games, Loyalty] give [2, 5].
     */
    public List<Integer> getMenuIndexes() {
        List<Integer> indexes = new ArrayList<>();
        for (MenuItem2 item : items) {
            indexes.add(item.getIndex());
        }
        return indexes;
    }
}
