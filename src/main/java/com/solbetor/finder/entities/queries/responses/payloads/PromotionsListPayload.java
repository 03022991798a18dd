/*
 * Keeps coupons and deals as two separate lists rather than one mixed list; each is returned as
 * held and is null when absent from the reply.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.promotions.Coupon;
import com.solbetor.finder.entities.promotions.Deal;

import java.util.List;

/**
 * One page each of the coupons and the deals of a promotions search.
 */
public class PromotionsListPayload extends BasePayload {

    private List<Coupon> coupons;
    private List<Deal> deals;

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public List<Deal> getDeals() {
        return deals;
    }
}
