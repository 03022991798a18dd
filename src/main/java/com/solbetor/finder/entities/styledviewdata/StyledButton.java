/*
 * A StyledView that adds per-state layer colours. It overrides merge so that a child button with
 * no colour list takes this button's list before the rest of the merge runs.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.util.List;

/**
 * A button style. Its colours tint the layers of the button's icon, one colour per layer.
 */
public class StyledButton extends StyledView {

    private List<StateColor> colours;

    public List<StateColor> getColours() {
        return colours;
    }

    public void setColours(List<StateColor> colours) {
        this.colours = colours;
    }

    @Override
    public StyledView merge(StyledView child) {
        // Only a null list counts as missing, so an empty list is kept; the inherited list is
        // shared by reference, not copied.
        if (child instanceof StyledButton && ((StyledButton) child).colours == null) {
            ((StyledButton) child).colours = colours;
        }
        return super.merge(child);
    }
}
