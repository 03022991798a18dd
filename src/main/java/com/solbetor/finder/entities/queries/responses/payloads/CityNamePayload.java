/*
 * Holds the matching CityName entries; the list has a getter only and is null until filled.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.stations.CityName;

import java.util.List;

public class CityNamePayload extends BasePayload {

    private List<CityName> cities;

    public List<CityName> getCities() {
        return cities;
    }
}
