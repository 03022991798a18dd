package com.solbetor.finder.entities.styledviewdata;

/**
 * A text field style. Its text is the hint the empty field shows.
 */
public class StyledTextField extends StyledLabel {
}
