/*
 * Holds a promotion's id, title and campaign guid; the class has getters only, so nothing in it
 * changes a deal once it exists.
 */
package com.solbetor.finder.entities.promotions;

import java.io.Serializable;

/**
 * A promotion of a campaign. Coupons are deals that can be redeemed at the till.
 */
public class Deal implements Serializable {

    private int id;
    private String title;
    private String campaignGuid;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCampaignGuid() {
        return campaignGuid;
    }
}
