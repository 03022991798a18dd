/*
 * Maps CouponEntry payment cards to and from rows of congo_payment for CardStore. The paymentId
 * and paymentType columns hold the card's type id and type code, and the other columns match the
 * card's fields by name.
 */
package com.norsarel.conveniencego.profile.storage.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The payment cards in congo_payment. Numbers are stored as the caller gives them; CardManager
 * encrypts them first, as isEncrypted tells.
 */
public class PaymentCardStore extends CardStore<CouponEntry> {

    PaymentCardStore(ProfileDatabase database) {
        super("congo_payment", database);
    }

    @Override
    CouponEntry read(Cursor cursor) {
        CouponEntry card = new CouponEntry();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a
        // table without one of these columns fails here rather than giving an empty field.
        card.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        card.setTypeId(cursor.getInt(cursor.getColumnIndexOrThrow("paymentId")));
        card.setTypeCode(cursor.getInt(cursor.getColumnIndexOrThrow("paymentType")));
        card.setCardTypeName(cursor.getString(cursor.getColumnIndexOrThrow("cardTypeName")));
        card.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
        card.setCardNumber(cursor.getString(cursor.getColumnIndexOrThrow("cardNumber")));
        return card;
    }

    @Override
    ContentValues values(CouponEntry card) {
        ContentValues values = new ContentValues();
        values.put("paymentId", card.getTypeId());
        values.put("paymentType", card.getTypeCode());
        values.put("cardTypeName", card.getCardTypeName());
        values.put("nickname", card.getNickname());
        values.put("cardNumber", card.getCardNumber());
        // company and lastUpdated are written on every add and update but are never read back into
        // the card.
        values.put("company", AppController.getInstance().getCompanyCode());
        // Locale.US keeps ASCII digits whatever the device language. The time is the device's
        // local time, and this fixed-width pattern sorts correctly as text.
        values.put("lastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return values;
    }
}
