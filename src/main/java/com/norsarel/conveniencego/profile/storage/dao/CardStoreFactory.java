/*
 * Builds a new store object on each call; every store goes through the single ProfileDatabase
 * instance, so all of them share one helper and one schema.
 */
package com.norsarel.conveniencego.profile.storage.dao;

import android.content.Context;

/**
 * Gives the card stores, both over the one profile database.
 */
public final class CardStoreFactory {

    private CardStoreFactory() {
    }

    public static PaymentCardStore getPaymentCardStore(Context context) {
        return new PaymentCardStore(ProfileDatabase.getInstance(context));
    }

    public static RewardCardStore getRewardCardStore(Context context) {
        return new RewardCardStore(ProfileDatabase.getInstance(context));
    }
}
