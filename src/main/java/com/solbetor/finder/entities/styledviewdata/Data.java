/*
 * Pairs one configuration value with the list of keys it answers to. The value is typed Object, so
 * readers must check its runtime type before casting. Both fields have setters, so they can be
 * filled in after parsing.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;
import java.util.List;

/**
 * One configuration value and the keys it is stored under. The value is a String, an Integer,
 * a Double, a Boolean or one of the style and settings objects (see DataDeserializer).
 */
public class Data implements Serializable {

    private List<String> keys;
    private Object value;

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
