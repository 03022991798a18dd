/*
 * Pages coupons and deals with two separate Paging objects.
 */
package com.solbetor.finder.entities.queries.requests;

import com.solbetor.finder.entities.promotions.Paging;

/**
 * Search for coupons and deals; each list is paged on its own.
 */
public class PromotionsListRequest extends BaseRequest {

    /**
     * Both are null until set; the getters return the same objects, so changing a page number
     * through them changes what this request sends.
     */
    private Paging couponsPaging;
    private Paging dealsPaging;

    public Paging getCouponsPaging() {
        return couponsPaging;
    }

    public void setCouponsPaging(Paging couponsPaging) {
        this.couponsPaging = couponsPaging;
    }

    public Paging getDealsPaging() {
        return dealsPaging;
    }

    public void setDealsPaging(Paging dealsPaging) {
        this.dealsPaging = dealsPaging;
    }
}
