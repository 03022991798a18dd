/*
 * Keeps configuration versions by section, values by brand-qualified key, and a default brand id
 * in memory. All three are serialized with Java object streams into one file in filesDir, and the
 * constructor loads that file. A failed read leaves empty maps and sets a flag that needsReset
 * reports. Version and brand-id changes save at once unless a transaction is open, while value
 * changes wait for commitValues or endTransaction. Every public method locks the instance.
 */
package com.solbetor.finder.util.storage;

import android.content.Context;

import com.solbetor.finder.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The cached server configurations: a version per section ("Strings", "Styles", ...) and the
 * values by key and brand id. Held in memory and written to a file in the app's files directory
 * on each commit, or once when a transaction ends.
 */
public class PreferenceStore {
    private static final String FILE_NAME = "configuration_cache";

    private final File file;
    private HashMap<String, Integer> versions = new HashMap<String, Integer>();
    private HashMap<String, Object> values = new HashMap<String, Object>();
    /**
     * Stays -1 until setDefaultBrandId or a loaded file supplies another value. It is saved along
     * with the maps.
     */
    private int defaultBrandId = -1;
    /**
     * Both transaction kinds set this same flag, so transactions do not nest: the first
     * endTransaction closes whichever was opened.
     */
    private boolean inTransaction;
    /**
     * Set only by a failed load and cleared only by reset.
     */
    private boolean unreadable;

    public PreferenceStore(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        load();
    }

    /**
     * True when the stored cache could not be read back.
     */
    public synchronized boolean needsReset() {
        return unreadable;
    }

    public synchronized void reset() {
        versions.clear();
        values.clear();
        unreadable = false;
        // With the file gone, a restart before the next save loads nothing. defaultBrandId is left
        // as it is.
        file.delete();
    }

    /**
     * The cached version of the section, or null when it was never stored.
     */
    public synchronized Integer getVersion(String key) {
        return versions.get(key);
    }

    public synchronized void insertVersion(String key, int version) {
        versions.put(key, version);
        saveUnlessInTransaction();
    }

    public synchronized void updateVersion(String key, int version) {
        versions.put(key, version);
        saveUnlessInTransaction();
    }

    /**
     * The value stored under the key for the brand (-1 is the default brand), or null.
     */
    public synchronized Object getValue(String key, int brandId) {
        // The key joins brand and name with a bar: getValue("title", 3) reads "3|title", and the
        // default brand -1 reads "-1|title".
        return values.get(brandId + "|" + key);
    }

    public synchronized void insertValue(String key, int brandId, Object value) {
        // Not saved here. The value lives only in memory until commitValues or endTransaction
        // writes the file.
        values.put(brandId + "|" + key, value);
    }

    public synchronized void updateValue(String key, int brandId, Object value) {
        values.put(brandId + "|" + key, value);
    }

    public synchronized void commitValues() {
        // Inside a transaction this writes nothing, and the write happens at endTransaction
        // instead.
        saveUnlessInTransaction();
    }

    public synchronized void beginVersionTransaction() {
        inTransaction = true;
    }

    public synchronized void beginValueTransaction() {
        inTransaction = true;
    }

    public synchronized void endTransaction() {
        inTransaction = false;
        // Saves even when no transaction was open.
        save();
    }

    public synchronized void setDefaultBrandId(int brandId) {
        defaultBrandId = brandId;
        saveUnlessInTransaction();
    }

    private void saveUnlessInTransaction() {
        if (!inTransaction) {
            save();
        }
    }

    private void save() {
        try {
            // Each save truncates and rewrites the whole file. Every stored value must be
            // Serializable, or writeObject throws and the error is only logged; the partly written
            // file then makes the next load fail and set unreadable.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                // This write order must match the read order in load: versions, then values, then
                // the brand id.
                out.writeObject(versions);
                out.writeObject(values);
                out.writeInt(defaultBrandId);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.logErrorWithCause(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        // No file means a first run: empty maps, defaultBrandId -1 and needsReset false.
        if (!file.isFile()) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                versions = (HashMap<String, Integer>) in.readObject();
                values = (HashMap<String, Object>) in.readObject();
                defaultBrandId = in.readInt();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.logErrorWithCause(getClass().getSimpleName(), e.getMessage(), e);
            // Both maps are discarded even if one of them was read. defaultBrandId changes only
            // when readInt succeeds.
            versions = new HashMap<String, Integer>();
            values = new HashMap<String, Object>();
            unreadable = true;
        }
    }
}
