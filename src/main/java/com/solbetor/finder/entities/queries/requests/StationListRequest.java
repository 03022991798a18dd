/*
 * Holds one station search: a list type, a point, a bounding box with its spans, an explicit
 * station list, paging and the filters. Callers set the fields the chosen list type needs, and the
 * rest keep their defaults. updateRequest can overwrite the filters from stored settings at any
 * time, so calling it after setting them by hand replaces those values.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;

import java.util.List;

/**
 * A station search. The list type picks the search: 1 stations inside the min/max box, 3 the
 * nearest to latitude/longitude, 4 the stations in stationList. Zero page size, page number and
 * radius, a negative fuel filter or brand, and a null amenity filter mean "not set":
 * StationListQuery fills them in before sending.
 */
public class StationListRequest extends BaseRequest {

    private int requestListType;
    private double latitude;
    private double longitude;
    private double minLat;
    private double minLong;
    private double maxLat;
    private double maxLong;
    /**
     * The spans are independent of the corners: nothing here computes maxLat minus minLat, so a
     * box from 40.0 to 40.5 gets spanLat 0.5 only if the caller sets it.
     */
    private double spanLat;
    private double spanLong;
    private List<Integer> stationList;
    private int pageSize;
    private int pageNumber;
    private int milesRadius;
    private int amenityFuelFilter;
    private int brandId;
    private int priceType;
    private List<Integer> amenityFilter;

    /**
     * Sets the fuel filter and brand to -1 so that 0 remains a value a caller can choose on
     * purpose; the other ints stay 0 and the amenity list stays null.
     */
    public StationListRequest() {
        amenityFuelFilter = -1;
        brandId = -1;
    }

    public void setRequestListType(int requestListType) {
        this.requestListType = requestListType;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    public void setMinLong(double minLong) {
        this.minLong = minLong;
    }

    public void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    public void setMaxLong(double maxLong) {
        this.maxLong = maxLong;
    }

    public void setSpanLat(double spanLat) {
        this.spanLat = spanLat;
    }

    public void setSpanLong(double spanLong) {
        this.spanLong = spanLong;
    }

    public void setStationList(List<Integer> stationList) {
        this.stationList = stationList;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getMilesRadius() {
        return milesRadius;
    }

    public void setMilesRadius(int milesRadius) {
        this.milesRadius = milesRadius;
    }

    public int getAmenityFuelFilter() {
        return amenityFuelFilter;
    }

    public void setAmenityFuelFilter(int amenityFuelFilter) {
        this.amenityFuelFilter = amenityFuelFilter;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public List<Integer> getAmenityFilter() {
        return amenityFilter;
    }

    public void setAmenityFilter(List<Integer> amenityFilter) {
        this.amenityFilter = amenityFilter;
    }

    /**
     * Takes the fuel, brand and amenity filters from the current search settings.
     */
    public void updateRequest(Context context) {
        // The fuel filter and brand come from Preferences, while the amenity list comes from the
        // application's flow manager; the price type is left untouched.
        Preferences settings = new Preferences(context);
        amenityFuelFilter = settings.getAmenityFuelFilter();
        brandId = settings.getBrandId();
        // Replaces the list reference outright, dropping any list set earlier.
        amenityFilter = GBApplication.getInstance().getFlowManager().getAmenityFilter(context);
    }
}
