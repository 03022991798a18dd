/*
 * Reads and writes the cards of one SQLite table through the shared ProfileDatabase, leaving the
 * mapping between rows and cards to subclasses through read and values. Every lookup, update and
 * delete matches rows on _id.
 */
package com.norsarel.conveniencego.profile.storage.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.norsarel.conveniencego.core.model.card.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of one table of the profile database, by row id (_id). Numbers are stored as the
 * caller gives them; the managers encrypt them first, as isEncrypted tells.
 */
public abstract class CardStore<T extends Card> {

    private final String table;

    private final ProfileDatabase database;

    CardStore(String table, ProfileDatabase database) {
        this.table = table;
        this.database = database;
    }

    /**
     * Card numbers in this store are encrypted with EmailCipher.
     */
    public boolean isEncrypted() {
        return true;
    }

    public List<T> getCards() {
        List<T> cards = new ArrayList<T>();
        // Null columns select every column, and ordering by _id gives the cards in ascending row
        // id.
        Cursor cursor = database.getReadableDatabase().query(table, null, null, null, null, null, "_id");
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
    public T findCard(long id) {
        Cursor cursor = database.getReadableDatabase().query(table, null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            // _id is unique, so at most one row matches; no match gives null.
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the card and gives it the new row id.
     */
    public void addCard(T card) {
        // SQLiteDatabase.insert gives -1 when the row cannot be inserted, and that -1 becomes the
        // card's id.
        card.setId(database.getWritableDatabase().insert(table, null, values(card)));
    }

    public void updateCard(T card) {
        // values builds the whole row again, so every mapped column is overwritten, not only the
        // changed ones.
        database.getWritableDatabase().update(table, values(card), "_id = ?", new String[] {String.valueOf(card.getId())});
    }

    public void deleteCard(T card) {
        database.getWritableDatabase().delete(table, "_id = ?", new String[] {String.valueOf(card.getId())});
    }

    /**
     * Builds one card from the cursor's current row; the caller moves and closes the cursor.
     */
    abstract T read(Cursor cursor);

    /**
     * Gives the columns to write, without _id, so SQLite assigns it on insert and the where clause
     * keeps it on update.
     */
    abstract ContentValues values(T card);
}
