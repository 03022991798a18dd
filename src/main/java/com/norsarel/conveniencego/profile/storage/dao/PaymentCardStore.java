package com.norsarel.conveniencego.profile.storage.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The payment cards in congo_payment. Numbers are stored as the caller gives them; CardManager
 * encrypts them first, as isEncrypted tells.
 */
public class PaymentCardStore {

    private static final String TABLE = "congo_payment";

    private final ProfileDatabase database;

    PaymentCardStore(ProfileDatabase database) {
        this.database = database;
    }

    /**
     * Card numbers in this store are encrypted with EmailCipher.
     */
    public boolean isEncrypted() {
        return true;
    }

    public List<CouponEntry> getCards() {
        List<CouponEntry> cards = new ArrayList<CouponEntry>();
        Cursor cursor = database.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                cards.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return cards;
    }

    /**
     * The card with this row id, or null.
     */
    public CouponEntry findCard(long id) {
        Cursor cursor = database.getReadableDatabase().query(TABLE, null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the card and gives it the new row id.
     */
    public void addCard(CouponEntry card) {
        card.setId(database.getWritableDatabase().insert(TABLE, null, values(card)));
    }

    public void updateCard(CouponEntry card) {
        database.getWritableDatabase().update(TABLE, values(card), "_id = ?", new String[] {String.valueOf(card.getId())});
    }

    public void deleteCard(CouponEntry card) {
        database.getWritableDatabase().delete(TABLE, "_id = ?", new String[] {String.valueOf(card.getId())});
    }

    private CouponEntry read(Cursor cursor) {
        CouponEntry card = new CouponEntry();
        card.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        card.setTypeId(cursor.getInt(cursor.getColumnIndexOrThrow("paymentId")));
        card.setTypeCode(cursor.getInt(cursor.getColumnIndexOrThrow("paymentType")));
        card.setCardTypeName(cursor.getString(cursor.getColumnIndexOrThrow("cardTypeName")));
        card.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
        card.setCardNumber(cursor.getString(cursor.getColumnIndexOrThrow("cardNumber")));
        return card;
    }

    private ContentValues values(CouponEntry card) {
        ContentValues values = new ContentValues();
        values.put("paymentId", card.getTypeId());
        values.put("paymentType", card.getTypeCode());
        values.put("cardTypeName", card.getCardTypeName());
        values.put("nickname", card.getNickname());
        values.put("cardNumber", card.getCardNumber());
        values.put("company", AppController.getInstance().getCompanyCode());
        values.put("lastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return values;
    }
}
