package com.norsarel.conveniencego.profile.storage.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The reward cards in congo_reward: the group (loyaltyAccountName/Id), the option
 * (loyaltyIdentifierId, loyaltyIdType code) and whether the card pays (cardSetupPayment). Numbers
 * are stored as the caller gives them, encrypted as isEncrypted tells.
 */
public class RewardCardStore {

    private static final String TABLE = "congo_reward";

    private final ProfileDatabase database;

    RewardCardStore(ProfileDatabase database) {
        this.database = database;
    }

    /**
     * Card numbers in this store are encrypted with EmailCipher.
     */
    public boolean isEncrypted() {
        return true;
    }

    public List<ItemEntry> getCards() {
        List<ItemEntry> cards = new ArrayList<ItemEntry>();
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
    public ItemEntry findCard(long id) {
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
    public void addCard(ItemEntry card) {
        card.setId(database.getWritableDatabase().insert(TABLE, null, values(card)));
    }

    public void updateCard(ItemEntry card) {
        database.getWritableDatabase().update(TABLE, values(card), "_id = ?", new String[] {String.valueOf(card.getId())});
    }

    public void deleteCard(ItemEntry card) {
        database.getWritableDatabase().delete(TABLE, "_id = ?", new String[] {String.valueOf(card.getId())});
    }

    private ItemEntry read(Cursor cursor) {
        ItemEntry card = new ItemEntry();
        card.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        card.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
        card.setCardTypeName(cursor.getString(cursor.getColumnIndexOrThrow("loyaltyAccountName")));
        card.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("loyaltyAccountId")));
        card.setOptionId(cursor.getInt(cursor.getColumnIndexOrThrow("loyaltyIdentifierId")));
        card.setOptionCode(cursor.getString(cursor.getColumnIndexOrThrow("loyaltyIdType")));
        card.setCardNumber(cursor.getString(cursor.getColumnIndexOrThrow("cardNumber")));
        card.setSetupPayment(cursor.getInt(cursor.getColumnIndexOrThrow("cardSetupPayment")) != 0);
        return card;
    }

    private ContentValues values(ItemEntry card) {
        ContentValues values = new ContentValues();
        values.put("nickname", card.getNickname());
        values.put("loyaltyAccountName", card.getCardTypeName());
        values.put("loyaltyAccountId", card.getGroupId());
        values.put("loyaltyIdentifierId", card.getOptionId());
        values.put("loyaltyIdType", card.getOptionCode());
        values.put("cardNumber", card.getCardNumber());
        values.put("cardSetupPayment", card.isSetupPayment() ? 1 : 0);
        values.put("company", AppController.getInstance().getCompanyCode());
        values.put("lastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return values;
    }
}
