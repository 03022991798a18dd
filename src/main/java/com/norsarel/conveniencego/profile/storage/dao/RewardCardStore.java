/*
 * Maps ItemEntry reward cards to and from rows of congo_reward for CardStore. The loyalty column
 * names are translated to the card's type name, group and option fields, and the setup-payment
 * flag is stored as an integer.
 */
package com.norsarel.conveniencego.profile.storage.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The reward cards in congo_reward: the group (loyaltyAccountName/Id), the option
 * (loyaltyIdentifierId, loyaltyIdType code) and whether the card pays (cardSetupPayment). Numbers
 * are stored as the caller gives them, encrypted as isEncrypted tells.
 */
public class RewardCardStore extends CardStore<ItemEntry> {

    RewardCardStore(ProfileDatabase database) {
        super("congo_reward", database);
    }

    @Override
    ItemEntry read(Cursor cursor) {
        ItemEntry card = new ItemEntry();
        // Each column is looked up by name with getColumnIndexOrThrow, so a missing column throws
        // IllegalArgumentException instead of leaving a field unset.
        card.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        card.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
        card.setCardTypeName(cursor.getString(cursor.getColumnIndexOrThrow("loyaltyAccountName")));
        card.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("loyaltyAccountId")));
        card.setOptionId(cursor.getInt(cursor.getColumnIndexOrThrow("loyaltyIdentifierId")));
        card.setOptionCode(cursor.getString(cursor.getColumnIndexOrThrow("loyaltyIdType")));
        card.setCardNumber(cursor.getString(cursor.getColumnIndexOrThrow("cardNumber")));
        // Any non-zero value reads as true, which matches the 1 or 0 that values writes.
        card.setSetupPayment(cursor.getInt(cursor.getColumnIndexOrThrow("cardSetupPayment")) != 0);
        return card;
    }

    @Override
    ContentValues values(ItemEntry card) {
        ContentValues values = new ContentValues();
        values.put("nickname", card.getNickname());
        values.put("loyaltyAccountName", card.getCardTypeName());
        values.put("loyaltyAccountId", card.getGroupId());
        values.put("loyaltyIdentifierId", card.getOptionId());
        values.put("loyaltyIdType", card.getOptionCode());
        values.put("cardNumber", card.getCardNumber());
        // SQLite has no boolean type, so the flag is kept as 1 or 0.
        values.put("cardSetupPayment", card.isSetupPayment() ? 1 : 0);
        // company and lastUpdated are written with each add or update but are never read back into
        // the card. The timestamp uses Locale.US digits and the device's local time.
        values.put("company", AppController.getInstance().getCompanyCode());
        values.put("lastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return values;
    }
}
