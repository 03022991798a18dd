/*
 * Adds a legend image width and a reel image width to the GamesRequest fields; each stays 0 unless
 * its setter is called.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesSpinAndWinInitRequest extends GamesRequest {

    private int legendImageWidth;
    private int reelImageWidth;

    public GamesSpinAndWinInitRequest(Context context) {
        super(context);
    }

    public void setLegendImageWidth(int legendImageWidth) {
        this.legendImageWidth = legendImageWidth;
    }

    public void setReelImageWidth(int reelImageWidth) {
        this.reelImageWidth = reelImageWidth;
    }
}
