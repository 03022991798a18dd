/*
 * A slide item with no fields beyond the kind and style key it inherits.
 */
package com.solbetor.finder.entities.slides;

public class SlideDivider extends SlideItem {
}
