/*
 * Sends a campaign guid with a message id; the guid stays null and the id 0 when not set.
 */
package com.solbetor.finder.entities.queries.requests;

/**
 * Names the campaign message that was opened.
 */
public class PromotionsMarkAsOpenedRequest extends BaseRequest {

    private String campaignGuid;
    private int messageId;

    public void setCampaignGuid(String campaignGuid) {
        this.campaignGuid = campaignGuid;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}
