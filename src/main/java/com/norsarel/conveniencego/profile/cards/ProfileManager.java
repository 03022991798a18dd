/*
 * Lazily creates one instance that reads the first congo_profile row when it is constructed. After
 * that every change is written straight back, so the in-memory profile and the row stay in step.
 * Each setter both changes the profile and saves it, and the save inserts or updates depending on
 * whether a row id is known.
 */
package com.norsarel.conveniencego.profile.cards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.profile.CustomerProfile;
import com.norsarel.conveniencego.profile.storage.dao.ProfileDatabase;
import com.norsarel.conveniencego.util.EmailCipher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide holder of the user's profile, kept in congo_profile with the email encrypted.
 */
public class ProfileManager
{
    private static final String TABLE = "congo_profile";

    private static ProfileManager instance;

    private ProfileDatabase database;
    private CustomerProfile profile;

    // Obtain singleton instance
    public static synchronized ProfileManager getInstance(final Context context)
    {
        if (instance == null) {
            // Holds only the application context, so the singleton keeps no activity alive.
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    // Create instance
    private ProfileManager(final Context context)
    {
        database = ProfileDatabase.getInstance(context);
        loadProfile();
    }

    // Load the stored profile, or start an empty one
    private void loadProfile()
    {
        profile = new CustomerProfile();
        // Ordered by _id with a limit of "1", so when several rows exist the lowest id wins.
        Cursor cursor = database.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id", "1");
        try {
            // With no row, the fresh CustomerProfile is kept unchanged.
            if (cursor.moveToFirst()) {
                profile.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                profile.setEmail(EmailCipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("email"))));
                // Stored as an integer, and any non-zero value reads as true.
                profile.setAutoEmail(cursor.getInt(cursor.getColumnIndexOrThrow("autoEmail")) != 0);
            }
        }
        finally {
            cursor.close();
        }
    }

    // Get profile
    public CustomerProfile getProfile()
    {
        return profile;
    }

    // Set email
    public void setEmail(final String email)
    {
        profile.setEmail(email);
        saveProfile();
    }

    // Set auto email
    public void setAutoEmail(final boolean autoEmail)
    {
        profile.setAutoEmail(autoEmail);
        saveProfile();
    }

    // Save profile, inserting the row on the first save
    private void saveProfile()
    {
        ContentValues values = new ContentValues();
        values.put("email", EmailCipher.encrypt(profile.getEmail()));
        values.put("autoEmail", profile.isAutoEmail() ? 1 : 0);
        // The company code is taken from AppController at each save, so the row follows whichever
        // company is currently set.
        values.put("company", AppController.getInstance().getCompanyCode());
        // Locale.US keeps the digits ASCII whatever the device locale.
        values.put("lastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        if (profile.getId() == -1) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure; after a failure the
            // next save tries an insert again.
            profile.setId(database.getWritableDatabase().insert(TABLE, null, values));
        }
        else {
            database.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] {String.valueOf(profile.getId())});
        }
    }
}
