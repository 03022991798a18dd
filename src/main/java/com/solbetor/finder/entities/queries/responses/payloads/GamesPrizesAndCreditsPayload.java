/*
 * Prizes and credits come as two separate lists with getters only; either may be null when not
 * filled, so check each before use.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.games.Credit;
import com.solbetor.finder.entities.games.Prize;

import java.util.List;

public class GamesPrizesAndCreditsPayload extends BasePayload {

    private List<Prize> prizes;
    private List<Credit> credits;

    public List<Prize> getPrizes() {
        return prizes;
    }

    public List<Credit> getCredits() {
        return credits;
    }
}
