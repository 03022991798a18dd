/*
 * Wraps a list of integers and keeps the caller's list reference rather than a copy.
 */
package com.solbetor.finder.models.map.events;

import java.util.List;

public class IntListHolder {
    private List<Integer> values;

    public IntListHolder(List<Integer> values) {
        this.values = values;
    }

    public List<Integer> getValues() {
        return values;
    }
}
