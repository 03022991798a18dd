/*
 * A serializable holder whose only member is a settable URL string.
 */
package com.solbetor.finder.entities.stations;

import java.io.Serializable;

/**
 * A photo, given by its URL.
 */
public class Photo implements Serializable {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
