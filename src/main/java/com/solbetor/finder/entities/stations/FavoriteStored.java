/*
 * A serializable pair of staionId and name. Both fields have setters, so a favourite can be built
 * field by field before it is stored.
 */
package com.solbetor.finder.entities.stations;

import java.io.Serializable;

/**
 * A favourite station as kept in the preferences.
 */
public class FavoriteStored implements Serializable {

    private int staionId;
    private String name;

    public int getStaionId() {
        return staionId;
    }

    public void setStaionId(int staionId) {
        this.staionId = staionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
