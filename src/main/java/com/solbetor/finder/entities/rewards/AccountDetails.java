/*
 * Holds the loyalty account values as received: the discount is a float, while the points balance
 * is kept as text and returned unparsed.
 */
package com.solbetor.finder.entities.rewards;

import java.io.Serializable;

/**
 * The loyalty account's discount per gallon and points balance.
 */
public class AccountDetails implements Serializable {

    private float perGallonDiscountValue;
    private String pointsBalanceValue;

    public float getPerGallonDiscountValue() {
        return perGallonDiscountValue;
    }

    public String getPointsBalanceValue() {
        return pointsBalanceValue;
    }
}
