/*
 * Holds one finished purchase and saves it under the purchases folder of a given directory, either
 * as JSON text or as a Java-serialized object. Each file is named after the record's time in
 * milliseconds. toJson and the JSON constructor mirror each other field by field, so a saved .json
 * file reads back into the same values. loadFromCache reads only files of the requested form,
 * sorts them newest first and drops any it cannot read. getDate and getAmount derive display text
 * from the time and the receipt text.
 */
package com.norsarel.conveniencego.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A finished purchase as shown on the receipt screen, kept in the cache directory for the past
 * purchases list. Each record is one file under purchases/, named by its time.
 */
public class PurchaseRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Subfolder created by save and read by loadFromCache under the directory each is given; both
     * calls need the same directory to see the same records.
     */
    private static final String DIRECTORY = "purchases";

    private long time;
    private String receiptText;
    private String transactionNumber;
    private String customerId;
    private String storeKey;
    private String storeName;
    /**
     * Four slots, filled in order by the JSON constructor; JSON entries beyond the fourth are
     * ignored.
     */
    private String[] storeAddress = new String[4];
    private String carwash;
    private boolean demoMode;

    public PurchaseRecord() {
        // A new record takes the current time, which later names its file.
        this.time = System.currentTimeMillis();
    }

    public PurchaseRecord(JSONObject json) throws JSONException {
        // A missing time falls back to the moment of reading, not to the purchase time.
        this.time = json.optLong("time", System.currentTimeMillis());
        this.receiptText = json.optString("receiptText", null);
        this.transactionNumber = json.optString("transactionNumber", null);
        this.customerId = json.optString("customerId", null);
        this.storeKey = json.optString("storeKey", null);
        this.storeName = json.optString("storeName", null);
        JSONArray address = json.optJSONArray("storeAddress");
        for (int i = 0; (address != null) && (i < address.length()) && (i < storeAddress.length); i++) {
            // JSON nulls stay null instead of becoming text, matching how toJson writes empty
            // slots.
            storeAddress[i] = address.isNull(i) ? null : address.getString(i);
        }
        this.carwash = json.optString("carwash", null);
        this.demoMode = json.optBoolean("demoMode", false);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("time", time);
        json.put("receiptText", receiptText);
        json.put("transactionNumber", transactionNumber);
        json.put("customerId", customerId);
        json.put("storeKey", storeKey);
        json.put("storeName", storeName);
        JSONArray address = new JSONArray();
        for (String line : storeAddress) {
            // Null lines are written as JSON null so that every slot keeps its position in the
            // array.
            address.put(line == null ? JSONObject.NULL : line);
        }
        json.put("storeAddress", address);
        json.put("carwash", carwash);
        json.put("demoMode", demoMode);
        return json;
    }

    /**
     * Writes the record under dir, as JSON text when asJson is set, else as a serialized object.
     */
    public void save(PurchaseRecord record, String dir, boolean asJson) {
        // Saves the record passed in, not this one. The file name comes from record.time, so two
        // records with the same millisecond and form overwrite each other.
        File folder = new File(dir, DIRECTORY);
        // Creates the purchases folder when it is missing; if it cannot be created, opening the
        // file throws the IOException handled below.
        folder.mkdirs();
        try {
            if (asJson) {
                FileOutputStream out = new FileOutputStream(new File(folder, record.time + ".json"));
                try {
                    // The UTF-8 encoding here matches the decoding in loadFromCache.
                    out.write(record.toJson().toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } else {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, record.time + ".ser")));
                try {
                    out.writeObject(record);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            // Both checked failures are rethrown unchecked, so callers receive a RuntimeException
            // that wraps the cause.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The records saved under dir in the given form, newest first, or null when there are none.
     */
    public List<PurchaseRecord> loadFromCache(String dir, boolean asJson) {
        // listFiles returns null when the folder is missing, which gives the same null result as
        // an empty folder.
        File[] files = new File(dir, DIRECTORY).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        // Sorts by path in descending order; because names are millisecond times, names with the
        // same number of digits come out newest first, e.g. "200.json" before "100.json".
        Arrays.sort(files, Collections.reverseOrder());
        List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
        for (File file : files) {
            try {
                if (asJson && file.getName().endsWith(".json")) {
                    // Reads the whole file into a buffer of the file's size. The loop is needed
                    // because a single read may return fewer bytes, and it stops early at end of
                    // stream.
                    byte[] data = new byte[(int) file.length()];
                    FileInputStream in = new FileInputStream(file);
                    try {
                        int read = 0;
                        while (read < data.length) {
                            int n = in.read(data, read, data.length - read);
                            if (n < 0) {
                                break;
                            }
                            read += n;
                        }
                    } finally {
                        in.close();
                    }
                    records.add(new PurchaseRecord(new JSONObject(new String(data, "UTF-8"))));
                } else if (!asJson && file.getName().endsWith(".ser")) {
                    // Reached only for .ser files when asJson is false; a file of the other form
                    // matches neither branch and is skipped.
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                    try {
                        records.add((PurchaseRecord) in.readObject());
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                // an unreadable file is left out of the list
            }
        }
        // Returns null, not an empty list, when every file was skipped or could not be read.
        return records.isEmpty() ? null : records;
    }

    /**
     * The purchase time in the default date and time format.
     */
    public String getDate() {
        // Medium date and short time, in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * The amount on the last receipt line that holds a total, e.g. "$45.23", or "" if none does.
     */
    public String getAmount() {
        String amount = "";
        if (receiptText != null) {
            // Matches a dollar amount with optional thousands commas and decimals, e.g.
            // "$1,045.23".
            Pattern money = Pattern.compile("\\$[0-9][0-9,]*(\\.[0-9]+)?");
            for (String line : receiptText.split("\n")) {
                // Every line containing TOTAL in any letter case counts, and the last match on the
                // last such line wins: "SUBTOTAL $40.00" followed by "TOTAL $45.23" gives
                // "$45.23".
                if (line.toUpperCase().contains("TOTAL")) {
                    Matcher m = money.matcher(line);
                    while (m.find()) {
                        amount = m.group();
                    }
                }
            }
        }
        return amount;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getStoreKey() {
        return storeKey;
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Name, first and second address line, and "City,State Postal".
     */
    public String[] getStoreAddress() {
        // Returns the array itself, so changes made by the caller change the record.
        return storeAddress;
    }

    public void setStoreAddress(String[] storeAddress) {
        this.storeAddress = storeAddress;
    }

    public String getCarwash() {
        return carwash;
    }

    public void setCarwash(String carwash) {
        this.carwash = carwash;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }
}
