/*
 * Names one campaign message by its guid, which stays null until set.
 */
package com.solbetor.finder.entities.queries.requests;

public class MessageDetailsRequest extends BaseRequest {

    private String campaignGuid;

    public void setCampaignGuid(String campaignGuid) {
        this.campaignGuid = campaignGuid;
    }
}
