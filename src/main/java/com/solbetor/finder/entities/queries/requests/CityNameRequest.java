/*
 * A city-name search carrying the same fuel, brand, price and amenity filters as a station search;
 * every field is write-only.
 */
package com.solbetor.finder.entities.queries.requests;

import java.util.List;

public class CityNameRequest extends BaseRequest {

    private String searchText;
    /**
     * Unlike StationListRequest, no constructor sets these to -1, so an unset fuel filter or brand
     * goes out as 0.
     */
    private int amenityFuelFilter;
    private int brandId;
    private int priceType;
    private List<Integer> amenityFilter;

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setAmenityFuelFilter(int amenityFuelFilter) {
        this.amenityFuelFilter = amenityFuelFilter;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setAmenityFilter(List<Integer> amenityFilter) {
        this.amenityFilter = amenityFilter;
    }
}
