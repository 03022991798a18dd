/*
 * Base of the slide elements. The kind and the style key are set through setters, and each
 * subclass adds its own content, such as text, an image URL or nested cells.
 */
package com.solbetor.finder.entities.slides;

import java.io.Serializable;

/**
 * One element of a slide. Its EnumType tells which kind it is (see SlideDeserializer); the style
 * key names the style it is drawn with.
 */
public class SlideItem implements Serializable {

    private int enumType;
    private String styleKey;

    public void setEnumType(int enumType) {
        this.enumType = enumType;
    }

    public void setStyleKey(String styleKey) {
        this.styleKey = styleKey;
    }

    public String getStyleKey() {
        return styleKey;
    }
}
