/*
 * Holds a search's stations together with the description of the icon strip, and prepares each
 * station for display. setRowLines builds each station's text lines from its name and address.
 * hasAmenityImages tells whether there are any icons to cut, and setAmenityIcons then slices the
 * loaded strip bitmap using the feature map. setAmenityIcons dereferences stations,
 * imageFeatureGroup and its map without checks, and hasAmenityImages checks exactly these, so call
 * setAmenityIcons only after hasAmenityImages returns true.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solbetor.finder.entities.stations.list.ImageFeatureGroup;
import com.solbetor.finder.screens.maps.StationMapActivity;
import com.solbetor.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations of a search, with the image that holds their amenity icons.
 */
public class StationListPayload extends BasePayload {

    /**
     * The methods below change each StationDetailsPayload in this list in place.
     */
    private List<StationDetailsPayload> stations;
    private ImageFeatureGroup imageFeatureGroup;

    public StationListPayload() {
    }

    public List<StationDetailsPayload> getStations() {
        return stations;
    }

    public ImageFeatureGroup getImageFeatureGroup() {
        return imageFeatureGroup;
    }

    /**
     * Gives each station the text lines its list row shows: its name, then its address. Blank
     * values are left out.
     */
    public void setRowLines() {
        // A null list is skipped; otherwise every station gets a fresh list, which is empty when
        // both name and address are blank.
        if (stations != null) {
            for (StationDetailsPayload station : stations) {
                List<String> lines = new ArrayList<>();
                if (StringUtils.isNotEmpty(station.getName())) {
                    lines.add(station.getName());
                }
                if (StringUtils.isNotEmpty(station.getAddress())) {
                    lines.add(station.getAddress());
                }
                // Replaces any earlier lines, so calling this twice gives the same result instead
                // of doubling the lines.
                station.setRowLines(lines);
            }
        }
    }

    /**
     * True when the feature group maps at least one feature to an icon and some station has a
     * feature.
     */
    public boolean hasAmenityImages() {
        // If any of these pieces is missing there is no icon to cut, so the method returns false
        // without looking at the stations.
        if (stations == null || imageFeatureGroup == null || imageFeatureGroup.getFeatureGroupMap() == null
                || imageFeatureGroup.getFeatureGroupMap().isEmpty()) {
            return false;
        }
        // Stops at the first station with a non-empty feature list; an empty station list falls
        // through to false.
        for (StationDetailsPayload station : stations) {
            if (station.getFeatureIds() != null && !station.getFeatureIds().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts each station's amenity icons out of the loaded strip, in the order of its feature ids.
     * The strip is as high as one icon, and icons are square. Features the map does not know, or
     * whose icon lies outside the strip, get no icon.
     */
    public void setAmenityIcons(Bitmap strip, StationMapActivity activity) {
        // Icons are square, so the strip height is also each icon's width: in a 40 px high strip,
        // icon n spans x from 40n to 40n + 39.
        int size = strip.getHeight();
        for (StationDetailsPayload station : stations) {
            List<Drawable> icons = new ArrayList<>();
            if (station.getFeatureIds() != null) {
                for (Integer featureId : station.getFeatureIds()) {
                    // Map keys are strings, so the integer id is turned into its decimal text
                    // before the lookup.
                    Integer position = imageFeatureGroup.getFeatureGroupMap().get(String.valueOf(featureId));
                    // Skips unknown or negative positions and any icon whose right edge would pass
                    // the strip width, so createBitmap only reads pixels inside the strip. For a
                    // 200 px wide, 40 px high strip, positions 0 to 4 pass and 5 is dropped,
                    // because (5+1)*40 = 240 > 200.
                    if (position != null && position >= 0 && (position + 1) * size <= strip.getWidth()) {
                        Bitmap icon = Bitmap.createBitmap(strip, position * size, 0, size, size);
                        // Wrapping each slice with the activity's resources lets the drawable take
                        // on the device display density.
                        icons.add(new BitmapDrawable(activity.getResources(), icon));
                    }
                }
            }
            // Every station gets a list, empty when it has no usable features, which replaces any
            // earlier icons.
            station.setAmenityIcons(icons);
        }
    }
}
