/*
 * Inherits both image widths from GamesPrizeRequest and adds an integer game type, which stays 0
 * unless set.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

/**
 * The prize and credit legend of one game type.
 */
public class GamesPrizesAndCreditsRequest extends GamesPrizeRequest {

    private int gameType;

    public GamesPrizesAndCreditsRequest(Context context) {
        super(context);
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }
}
