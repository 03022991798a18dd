/*
 * A check-in request with a comment, a station id, the ids of the social networks to share to and
 * an optional image path.
 */
package com.solbetor.finder.entities.queries.requests;

import java.util.List;

/**
 * A check-in at one station. The image is the path of the photo to share, or null when none is
 * attached.
 */
public class CheckInRequest extends BaseRequest {

    private String comment;
    private int stationID;
    /**
     * Network ids as integers; this is the only field with a getter, so other code can read back
     * which networks were chosen.
     */
    private List<Integer> socialMediaNetworks;
    private String image;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setStationID(int stationID) {
        this.stationID = stationID;
    }

    public List<Integer> getSocialMediaNetworks() {
        return socialMediaNetworks;
    }

    public void setSocialMediaNetworks(List<Integer> socialMediaNetworks) {
        this.socialMediaNetworks = socialMediaNetworks;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
