/*
 * Serializable prize fields with getters, plus an image that only setPrizeImage fills and that has
 * no getter.
 */
package com.solbetor.finder.entities.games;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * A game prize. Its image is loaded by the app after the reply arrives and is not serialized.
 */
public class Prize implements Serializable {

    private String name;
    private int maxGiveawayCount;
    private String endDateString;
    private String retailPrice;
    private String prizeImageUrl;
    private int slot;
    /**
     * Drawable does not implement Serializable, so without transient, serializing a Prize holding
     * an image would throw NotSerializableException. After deserialization the field is null until
     * setPrizeImage runs again.
     */
    private transient Drawable prizeImage;

    public String getName() {
        return name;
    }

    public int getMaxGiveawayCount() {
        return maxGiveawayCount;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public String getRetailPrice() {
        return retailPrice;
    }

    public String getPrizeImageUrl() {
        return prizeImageUrl;
    }

    public int getSlot() {
        return slot;
    }

    public void setPrizeImage(Drawable prizeImage) {
        this.prizeImage = prizeImage;
    }
}
