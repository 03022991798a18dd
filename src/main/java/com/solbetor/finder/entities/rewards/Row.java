/*
 * Holds a row's title, footer and fields. Fields starts as an empty ArrayList and getFields
 * returns that same list, so callers can add to it directly. Only the title has a setter.
 */
package com.solbetor.finder.entities.rewards;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of fields, with an optional footer line.
 */
public class Row implements Serializable {

    private String title;
    private String footer;
    private List<Field> fields = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFooter() {
        return footer;
    }

    public List<Field> getFields() {
        return fields;
    }
}
