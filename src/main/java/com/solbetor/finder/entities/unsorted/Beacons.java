/*
 * A Serializable holder for the detection filters, with no logic of its own.
 */
package com.solbetor.finder.entities.unsorted;

import com.solbetor.finder.entities.filters.DetectionFilters;

import java.io.Serializable;

public class Beacons implements Serializable {

    private DetectionFilters detectionFilters;

    public DetectionFilters getDetectionFilters() {
        return detectionFilters;
    }
}
