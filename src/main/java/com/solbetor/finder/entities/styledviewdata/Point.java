/*
 * A read-only pair of integer coordinates, x and y, both 0 when absent.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;

public class Point implements Serializable {

    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
