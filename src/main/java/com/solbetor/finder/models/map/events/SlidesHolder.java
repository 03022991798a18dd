/*
 * Wraps a Slides value, which is stored through its setter at construction and can be replaced
 * afterwards.
 */
package com.solbetor.finder.models.map.events;

import com.solbetor.finder.entities.slides.Slides;

public class SlidesHolder {
    private Slides slides;

    public SlidesHolder(Slides slides) {
        this.setSlides(slides);
    }

    public Slides getSlides() {
        return slides;
    }

    public void setSlides(Slides slides) {
        this.slides = slides;
    }
}
