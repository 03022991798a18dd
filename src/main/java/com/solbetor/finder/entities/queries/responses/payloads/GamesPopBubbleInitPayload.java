/*
 * Carries the prize list for a pop-bubble game; with a getter only, the payload is read-only here.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.games.Prize;

import java.util.List;

public class GamesPopBubbleInitPayload extends BasePayload {

    private List<Prize> prizes;

    public List<Prize> getPrizes() {
        return prizes;
    }
}
