/*
 * A read-only pair of an id and a display name. There are no setters.
 */
package com.solbetor.finder.entities.unsorted;

import java.io.Serializable;

public class FeedbackDepartment implements Serializable {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
