/*
 * Builds status rows by appending Field entries to the list kept by Row.
 */
package com.solbetor.finder.entities.unsorted;

import com.solbetor.finder.entities.rewards.Field;
import com.solbetor.finder.entities.rewards.Row;

/**
 * A titled section of the status list. Each entry is a field, in the order added.
 */
public class StatusRow extends Row {

    public void addEntry(String name, String value) {
        // Entries added without an id get id 0.
        addEntry(name, value, 0);
    }

    public void addEntry(String name, String value, int id) {
        getFields().add(new Field(name, value, id));
    }
}
