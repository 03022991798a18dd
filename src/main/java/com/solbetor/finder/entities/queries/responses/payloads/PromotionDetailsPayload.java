/*
 * Holds only the deal field, which is null when the reply carries no promotion.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.promotions.Deal;

/**
 * The promotion looked up: a Coupon when it is one.
 */
public class PromotionDetailsPayload extends BasePayload {

    private Deal deal;

    public Deal getDeal() {
        return deal;
    }
}
