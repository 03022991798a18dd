/*
 * Adds no fields or behaviour to HashMap, so any code that takes a HashMap takes it too.
 */
package com.solbetor.finder.util.collections;

import java.util.HashMap;

/**
 * A HashMap under its own name: null keys and values allowed, no fixed iteration order, not
 * synchronized.
 */
public class ObjectMap<K, V> extends HashMap<K, V>
{
	public ObjectMap()
	{
		super();
	}
}
