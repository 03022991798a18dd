/*
 * Read-only check-in limits: the target image width and height and the largest file size. Each
 * reads 0 when absent, so 0 also stands for unset.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;

/**
 * Check-in settings: the size a photo is scaled to and the largest file size sent.
 */
public class ExternalCheckinObject implements Serializable {

    private int imageWidth;
    private int imageHeight;
    private int maxFileSize;

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }
}
