/*
 * Holds the top-level slide items; any item may be a layout that nests further items.
 */
package com.solbetor.finder.entities.slides;

import java.io.Serializable;
import java.util.List;

/**
 * The slides of a screen, in display order.
 */
public class Slides implements Serializable {

    private List<SlideItem> items;

    public List<SlideItem> getItems() {
        return items;
    }
}
