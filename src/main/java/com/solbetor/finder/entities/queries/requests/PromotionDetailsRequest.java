/*
 * Both identifiers can be set at once; an unset guid stays null and an unset promo id stays 0.
 */
package com.solbetor.finder.entities.queries.requests;

/**
 * Names the promotion to look up: by its campaign guid, or by its promo id.
 */
public class PromotionDetailsRequest extends BaseRequest {

    private String campaignGuid;
    private int promoId;

    public void setCampaignGuid(String campaignGuid) {
        this.campaignGuid = campaignGuid;
    }

    public void setPromoId(int promoId) {
        this.promoId = promoId;
    }
}
