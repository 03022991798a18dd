package com.solbetor.finder.entities.styledviewdata;

/**
 * The style of a list or table cell.
 */
public class StyledTableCell extends StyledView {
}
