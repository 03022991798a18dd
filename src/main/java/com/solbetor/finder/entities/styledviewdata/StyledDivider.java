/*
 * Holds a divider's style as read from the configuration: a line style decoded from its number and
 * a list of state colours, on top of StyledView's background. merge first fills a child divider's
 * missing colours from this one, then hands over to StyledView to fill the background, so one call
 * inherits both.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.util.List;

/**
 * A divider style: its line style and the colours of its line.
 */
public class StyledDivider extends StyledView {

    /**
     * How the line is drawn. The configuration gives it as its number.
     */
    public enum LineStyle {
        SOLID(1),
        DASHED(2);

        private final int value;

        LineStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the line style with the given number, or SOLID for an unknown number.
         */
        public static LineStyle fromValue(int value) {
            // A linear search over the two constants. Any number other than 1 or 2, including 0,
            // falls through to SOLID, so the result is never null.
            for (LineStyle style : values()) {
                if (style.value == value) {
                    return style;
                }
            }
            return SOLID;
        }
    }

    private List<StateColor> colours;
    private LineStyle lineStyle = LineStyle.SOLID;

    public List<StateColor> getColours() {
        return colours;
    }

    public void setColours(List<StateColor> colours) {
        this.colours = colours;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    @Override
    public StyledView merge(StyledView child) {
        // Only the colours are inherited here. lineStyle is never copied, so a child keeps its
        // own, which defaults to SOLID. The child receives this style's list reference, not a
        // copy.
        if (child instanceof StyledDivider && ((StyledDivider) child).colours == null) {
            ((StyledDivider) child).colours = colours;
        }
        return super.merge(child);
    }
}
