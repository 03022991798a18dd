/*
 * Serializable pair set once in the constructor; it exposes no getters for either value.
 */
package com.solbetor.finder.entities.filters;

import java.io.Serializable;

/**
 * One choice of a station filter, such as a fuel type: its label and the id sent in searches.
 */
public class FeatureFilter implements Serializable {

    private String name;
    private int id;

    public FeatureFilter(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
