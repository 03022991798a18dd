package com.solbetor.finder.map;

import java.util.ArrayList;

/**
 * The cells of one grid row, left to right.
 */
public class ResultRow extends ArrayList<ListItem>
{
}
