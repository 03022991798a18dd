/*
 * Extends Deal with redemption fields; only lookupCode has a setter, so the other fields keep the
 * values they were filled with. Because it is a Deal, a Coupon fits the list that PromotionsLoader
 * builds, where coupons come before deals.
 */
package com.solbetor.finder.entities.promotions;

/**
 * A deal redeemed with a barcode (its UPC code and type) or a PLU lookup code read to the cashier.
 * The display time is how many minutes the barcode stays on screen; 0 means no limit.
 */
public class Coupon extends Deal {

    private String listDetailGuid;
    private String promoLinkGuid;
    private String upcCode;
    private int upcType;
    private String lookupCode;
    private int displayTime;

    public String getListDetailGuid() {
        return listDetailGuid;
    }

    public String getPromoLinkGuid() {
        return promoLinkGuid;
    }

    public String getUpcCode() {
        return upcCode;
    }

    public int getUpcType() {
        return upcType;
    }

    public String getLookupCode() {
        return lookupCode;
    }

    public void setLookupCode(String lookupCode) {
        this.lookupCode = lookupCode;
    }

    public int getDisplayTime() {
        return displayTime;
    }
}
