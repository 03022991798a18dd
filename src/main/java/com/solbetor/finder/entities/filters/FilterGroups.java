/*
 * Holds only the fuel-type group; getFuelTypes returns null when it was never filled.
 */
package com.solbetor.finder.entities.filters;

import java.io.Serializable;

/**
 * The filters the server offers for station searches.
 */
public class FilterGroups implements Serializable {

    private FilterGroup fuelTypes;

    public FilterGroup getFuelTypes() {
        return fuelTypes;
    }
}
