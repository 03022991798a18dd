/*
 * Opens the single on-device profile database and brings its schema to the newest version listed
 * in ProfileSchemaVersions. A fresh install builds all three tables straight at that version. An
 * older file is stepped through each later version in turn, running the statements
 * ProfileSchemaVersions gives for that version. The card stores reach it only through getInstance.
 */
package com.norsarel.conveniencego.profile.storage.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norsarel.conveniencego.profile.db.ProfileSchemaVersions;
import com.norsarel.conveniencego.profile.db.TableSchema;

import java.util.List;

/**
 * The profile database: congo_profile, congo_payment and congo_reward at the newest schema
 * version of ProfileSchemaVersions, upgraded one version at a time.
 */
public class ProfileDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "congo_profile.db";
    /**
     * The last entry of VERSIONS is taken as the newest, so that array must end with the highest
     * version.
     */
    private static final int DATABASE_VERSION = ProfileSchemaVersions.VERSIONS[ProfileSchemaVersions.VERSIONS.length - 1];

    private static ProfileDatabase instance;

    public static synchronized ProfileDatabase getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an Activity.
            instance = new ProfileDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ProfileDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ProfileSchemaVersions versions = ProfileSchemaVersions.getInstance();
        // No upgrade step runs on a fresh install; the tables start at DATABASE_VERSION.
        create(db, versions.getProfileTable(DATABASE_VERSION));
        create(db, versions.getPaymentTable(DATABASE_VERSION));
        create(db, versions.getRewardTable(DATABASE_VERSION));
    }

    private void create(SQLiteDatabase db, TableSchema table) {
        db.execSQL(table.getCreateSql());
        // A null result means the table has no indexed column, so there is nothing more to run.
        String indexes = table.getCreateIndexesSql();
        if (indexes != null) {
            db.execSQL(indexes);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ProfileSchemaVersions versions = ProfileSchemaVersions.getInstance();
        // E.g. oldVersion 2 and newVersion 4 run the statements of version 3, then those of
        // version 4. SQLiteOpenHelper runs this inside a transaction, so a failing statement
        // leaves the file at its old version.
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            for (List<String> statements : versions.getUpgradeStatements(v).values()) {
                // Null lists and null statements are skipped, so a version may leave an entry
                // empty.
                if (statements == null) {
                    continue;
                }
                for (String sql : statements) {
                    if (sql != null) {
                        db.execSQL(sql);
                    }
                }
            }
        }
    }
}
