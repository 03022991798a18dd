/*
 * Declares a class with no fields or methods, so an instance carries nothing beyond its type.
 */
package com.solbetor.finder.models.map.events;

public class EmptyHolderThree {
}
