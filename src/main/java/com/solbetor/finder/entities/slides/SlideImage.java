/*
 * A slide item that adds one image URL to the inherited kind and style.
 */
package com.solbetor.finder.entities.slides;

public class SlideImage extends SlideItem {

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
