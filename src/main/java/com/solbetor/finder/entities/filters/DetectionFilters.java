/*
 * Holds two lists that no constructor or setter fills; the getters return the stored lists
 * themselves, or null when they were never filled.
 */
package com.solbetor.finder.entities.filters;

import java.io.Serializable;
import java.util.List;

/**
 * The beacons the app listens for: their proximity UUIDs and major numbers.
 */
public class DetectionFilters implements Serializable {

    private List<String> uuids;
    private List<Integer> majors;

    public List<String> getUuids() {
        return uuids;
    }

    public List<Integer> getMajors() {
        return majors;
    }
}
