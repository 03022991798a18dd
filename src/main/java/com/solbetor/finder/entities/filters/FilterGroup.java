/*
 * Holds a list of FeatureFilter choices; the getter returns the list itself, or null when unset.
 */
package com.solbetor.finder.entities.filters;

import java.io.Serializable;
import java.util.List;

/**
 * The choices of one kind of filter.
 */
public class FilterGroup implements Serializable {

    private List<FeatureFilter> filters;

    public List<FeatureFilter> getFilters() {
        return filters;
    }
}
