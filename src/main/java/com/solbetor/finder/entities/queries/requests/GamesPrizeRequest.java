/*
 * Adds two integer image widths to the fields inherited from GamesRequest.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

/**
 * Asks for the active prizes and credits, with images scaled to the given widths.
 */
public class GamesPrizeRequest extends GamesRequest {

    /**
     * Both widths stay 0 unless their setters are called, and GamesPrizesAndCreditsRequest
     * inherits them unchanged.
     */
    private int creditImageWidth;
    private int prizeImageWidth;

    public GamesPrizeRequest(Context context) {
        super(context);
    }

    public void setCreditImageWidth(int creditImageWidth) {
        this.creditImageWidth = creditImageWidth;
    }

    public void setPrizeImageWidth(int prizeImageWidth) {
        this.prizeImageWidth = prizeImageWidth;
    }
}
