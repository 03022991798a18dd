/*
 * Describes one station: its identity, position, brand, and lists of feature ids and social media
 * ids, plus two display fields set after parsing. The row lines and amenity icons start null. They
 * stay null until StationListPayload calls setRowLines and setAmenityIcons on each station, so
 * screens must run those calls first or handle null.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.List;

/**
 * One station. Its row lines and amenity icons are not sent by the server: the station list
 * fills them in (see StationListPayload). The icons are not serialized.
 */
public class StationDetailsPayload extends BasePayload {

    private int id;
    private String name;
    private String address;
    /**
     * Latitude and longitude are plain doubles, and an absent value reads as 0, which is also a
     * valid coordinate.
     */
    private double latitude;
    private double longitude;
    private int brandId;
    private int department;
    private List<Integer> associatedSocialMedia;
    /**
     * Each feature id is looked up as a string in the ImageFeatureGroup map to find its icon, and
     * the order here sets the order of the icons.
     */
    private List<Integer> featureIds;
    private List<String> rowLines;
    /**
     * Marked transient, so serialization that honours the modifier skips the Drawables, and the
     * field reads null after such a round trip.
     */
    private transient List<Drawable> amenityIcons;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getBrandId() {
        return brandId;
    }

    public int getDepartment() {
        return department;
    }

    public List<Integer> getFeatureIds() {
        return featureIds;
    }

    public List<String> getRowLines() {
        return rowLines;
    }

    public void setRowLines(List<String> rowLines) {
        this.rowLines = rowLines;
    }

    public List<Drawable> getAmenityIcons() {
        return amenityIcons;
    }

    public void setAmenityIcons(List<Drawable> amenityIcons) {
        this.amenityIcons = amenityIcons;
    }

    /**
     * The ids of the social networks the station can be checked in to.
     */
    public Collection<Integer> getAssociatedSocialMedia() {
        // Typed as Collection but returns the stored List itself, null when absent.
        return associatedSocialMedia;
    }
}
