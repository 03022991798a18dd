/*
 * Two int colours, one for the normal state and one for pressed. Both have setters, so either
 * state can be changed on its own after parsing.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;

/**
 * A colour for each state of a view: normal, and pressed (or selected).
 */
public class StateColor implements Serializable {

    private int normal;
    private int pressed;

    public int getNormal() {
        return normal;
    }

    public void setNormal(int normal) {
        this.normal = normal;
    }

    public int getPressed() {
        return pressed;
    }

    public void setPressed(int pressed) {
        this.pressed = pressed;
    }
}
