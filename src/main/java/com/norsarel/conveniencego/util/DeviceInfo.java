/*
 * Wraps one private SharedPreferences file as an app-wide singleton and stores each kind of value
 * under its own key prefix. The prefixes cover company flags, per-company store fields, per-tag
 * pump data and PIN pad switches. Features and FuelData are inner views that read the same
 * preferences on every call, so they show the current values. Writes go through apply, and clear
 * removes keys by prefix.
 */
package com.norsarel.conveniencego.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * What the device keeps between runs in its preferences: the stores looked up per company, the
 * pump and URL of each scanned QR tag (so a rescan works offline), PIN pad and feature switches,
 * and the fuel price of the demo receipt.
 */
public class DeviceInfo {

    private static final String PREFERENCES = "congo_device_info";
    /**
     * Keys end in the company code, tag or QR code, e.g. company.ABC, store.ABC.StoreKey or
     * pinpad.tag. followed by the tag id.
     */
    private static final String COMPANY = "company.";
    private static final String STORE = "store.";
    private static final String QR = "qr.";
    private static final String PINPAD_COMPANY = "pinpad.company.";
    private static final String PINPAD_TAG = "pinpad.tag.";

    private static DeviceInfo instance;

    private final SharedPreferences preferences;

    /**
     * Feature switches of the device.
     */
    public class Features {
        /**
         * Whether the demo shows fueling status updates; on unless switched off.
         */
        public boolean isFuelingStatusEnabled() {
            return preferences.getBoolean("fuelingStatus", true);
        }
    }

    /**
     * The fuel sold in the demo.
     */
    public class FuelData {
        /**
         * Price per gallon; 3.499 unless set.
         */
        public double getPrice() {
            // The stored float is widened to double, so the price carries only float precision,
            // about seven digits.
            return preferences.getFloat("fuelPrice", 3.499f);
        }
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an Activity.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public static DeviceInfo from(Context context) {
        return getInstance(context);
    }

    private DeviceInfo(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public Features getFeatures() {
        return new Features();
    }

    public FuelData getFuelData() {
        return new FuelData();
    }

    public boolean isCompanyPinPadEnabled(String companyCode) {
        // Off unless a value has been set for that company.
        return preferences.getBoolean(PINPAD_COMPANY + companyCode, false);
    }

    public boolean isTagPinPadEnabled(String tagId) {
        return preferences.getBoolean(PINPAD_TAG + tagId, false);
    }

    /**
     * Keeps the store looked up for a company; hasCompany is true from then on.
     */
    public void saveStore(String companyCode, String storeKey, String storeName, String city, String addressLine1,
            String state, String postal, String loyaltyEnabled, String creditProcessingMode) {
        String prefix = STORE + companyCode + ".";
        // One editor holds the flag and all the fields, so they are applied together. apply
        // updates the in-memory values at once and writes to disk in the background.
        preferences.edit()
            .putBoolean(COMPANY + companyCode, true)
            .putString(prefix + "StoreKey", storeKey)
            .putString(prefix + "StoreName", storeName)
            .putString(prefix + "City", city)
            .putString(prefix + "AddressLine1", addressLine1)
            .putString(prefix + "State", state)
            .putString(prefix + "Postal", postal)
            .putString(prefix + "LoyaltyEnabled", loyaltyEnabled)
            .putString(prefix + "CreditProcessingMode", creditProcessingMode)
            .apply();
    }

    public boolean hasCompany(String companyCode) {
        return preferences.getBoolean(COMPANY + companyCode, false);
    }

    public boolean hasQrCode(String qrCode) {
        return preferences.contains(QR + qrCode);
    }

    /**
     * Keeps the values of a scanned tag (its pump, then the scanned URL) in their order.
     */
    public void savePumpData(String qrCode, Set<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(value);
        }
        // Values are joined with a newline in the iteration order of the given set; e.g. pump 4
        // and a URL give 4, a newline, then the URL.
        preferences.edit().putString(QR + qrCode, sb.toString()).apply();
    }

    /**
     * The pump saved for a tag or site id, or "" when none was saved.
     */
    public String getPumpNumber(String siteId) {
        String data = preferences.getString(QR + siteId, null);
        // Only the first line is read back as the pump. A saved empty string also gives an empty
        // result, since split gives one empty part.
        return (data != null) ? data.split("\n")[0] : "";
    }

    /**
     * The label printed for a pump: its number.
     */
    public String getPumpLabel(String pumpNumber) {
        return pumpNumber;
    }

    /**
     * Takes the next request sequence number.
     */
    public int getSequenceNumber() {
        // Integer.parseInt throws NumberFormatException if next() gives text that is not an int.
        // The number comes from the same source that PollServer's requests use.
        return Integer.parseInt(SequenceNumbers.next());
    }

    /**
     * Forgets the company's stores and PIN pad switch, and every tag.
     */
    void clear(String companyCode) {
        SharedPreferences.Editor editor = preferences.edit();
        // Store keys are matched with their trailing dot, so clearing company AB leaves
        // store.ABC.StoreKey in place. The qr. and pinpad.tag. keys are removed whatever the
        // company.
        for (String key : preferences.getAll().keySet()) {
            if (key.equals(COMPANY + companyCode) || key.startsWith(STORE + companyCode + ".")
                    || key.equals(PINPAD_COMPANY + companyCode) || key.startsWith(QR) || key.startsWith(PINPAD_TAG)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
