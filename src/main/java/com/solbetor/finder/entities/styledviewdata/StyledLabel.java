/*
 * Adds label text to the style. merge passes the text down to a child label that has none, then
 * lets StyledView fill the background.
 */
package com.solbetor.finder.entities.styledviewdata;

/**
 * A label style, with the text the label shows.
 */
public class StyledLabel extends StyledView {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public StyledView merge(StyledView child) {
        // An empty string counts as set and is kept.
        if (child instanceof StyledLabel && ((StyledLabel) child).text == null) {
            ((StyledLabel) child).text = text;
        }
        return super.merge(child);
    }
}
