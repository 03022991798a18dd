package com.solbetor.finder.entities.styledviewdata;

/**
 * The style of a slides screen.
 */
public class StyledSlideScreen extends StyledView {
}
