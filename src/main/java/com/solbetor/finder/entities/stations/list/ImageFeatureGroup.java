/*
 * Describes the icon strip that StationListPayload slices. The map keys are feature ids written as
 * decimal strings, and the values are icon positions. imageHeight is the declared height, while
 * the slicing code measures the loaded bitmap's own pixel height.
 */
package com.solbetor.finder.entities.stations.list;

import java.io.Serializable;
import java.util.Map;

/**
 * The amenity icons of a station list, all in one image: a strip of square icons, imageHeight dp
 * high. The map gives, for each feature id, the position of its icon in the strip (0 is the
 * leftmost). The image is a path under the image base URL.
 */
public class ImageFeatureGroup implements Serializable {

    private Map<String, Integer> featureGroupMap;
    private int imageHeight;
    private String featureGroupImage;

    public Map<String, Integer> getFeatureGroupMap() {
        return featureGroupMap;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getFeatureGroupImage() {
        return featureGroupImage;
    }
}
