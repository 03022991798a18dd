/*
 * Holds two lists returned as stored; nothing in this class checks that they have the same length.
 */
package com.solbetor.finder.entities.games;

import java.io.Serializable;
import java.util.List;

/**
 * A credit of a game: its values and the images that show them.
 */
public class Credit implements Serializable {

    private List<Integer> creditValues;
    private List<String> imageUrls;

    public List<Integer> getCreditValues() {
        return creditValues;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }
}
