/*
 * A fuel brand with a name and id. The constructor marks every brand built in code as filterable.
 */
package com.solbetor.finder.entities.unsorted;

import java.io.Serializable;

/**
 * A fuel brand. Only filterable brands are offered as a search filter.
 */
public class Brand implements Serializable {

    private String name;
    private int id;
    private boolean filterable;

    public Brand(String name, int id) {
        this.name = name;
        this.id = id;
        this.filterable = true;
    }

    public boolean isFilterable() {
        return filterable;
    }
}
