/*
 * A name and value pair shown in a Row. The empty constructor leaves name and value null and id 0,
 * while the full constructor sets all three fields at once.
 */
package com.solbetor.finder.entities.rewards;

import java.io.Serializable;

/**
 * One named value of a row. The id tags entries the app builds itself; fields from the server
 * leave it 0.
 */
public class Field implements Serializable {

    private String name;
    private String value;
    private int id;

    public Field() {
    }

    public Field(String name, String value, int id) {
        this.name = name;
        this.value = value;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
