/*
 * Identifies one coupon by an integer id and three guid strings.
 */
package com.solbetor.finder.entities.queries.requests;

/**
 * Redeems one coupon and asks for its barcode image, drawn at width by height pixels.
 */
public class RedeemCouponGetBarcodeRequest extends BaseRequest {

    /**
     * Width has a getter but height does not. Both stay 0 until set, and unlike
     * LoyaltyBarcodeRequest they are set by separate setters.
     */
    private int width;
    private int height;
    private String campaignGuid;
    private int couponId;
    /**
     * The list-detail and campaign-link guids are plain strings, passed on unchanged.
     */
    private String listDetailGuid;
    private String campaignLinkGuid;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCampaignGuid(String campaignGuid) {
        this.campaignGuid = campaignGuid;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setListDetailGuid(String listDetailGuid) {
        this.listDetailGuid = listDetailGuid;
    }

    public void setCampaignLinkGuid(String campaignLinkGuid) {
        this.campaignLinkGuid = campaignLinkGuid;
    }
}
