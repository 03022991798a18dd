/*
 * A slide item that nests other slide items, so a slide forms a tree whose layouts hold cells that
 * may themselves be layouts. Both the cells and the direction are set through setters.
 */
package com.solbetor.finder.entities.slides;

import java.util.List;

/**
 * A row or column of slide items. Direction 1 lays the cells out one way, 2 the other.
 */
public class SlideLayout extends SlideItem {

    private List<SlideItem> cells;
    private int direction;

    public void setCells(List<SlideItem> cells) {
        this.cells = cells;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public List<SlideItem> getCells() {
        return cells;
    }

    public int getDirection() {
        return direction;
    }
}
