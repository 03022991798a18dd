/*
 * Persists two serialized objects per demo company under the app's private files directory. write
 * puts a QR code and a payload into a named file, and read skips the code and returns the payload.
 * Each save and load pair shares a file name, so a load only succeeds after the matching save.
 */
package com.norsarel.conveniencego.demo;

import android.content.Context;

import com.norsarel.conveniencego.core.model.CompanyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The company and store of a demo site, kept after its first lookup so that later scans of the
 * site work offline. Each file holds the QR code it was saved for, then the data; a new save
 * replaces the old one.
 */
public class DemoDataStore {

    private File directory;

    private DemoDataStore(File directory) {
        this.directory = directory;
    }

    public static DemoDataStore forCompany(Context context, String company) {
        // Company "abc" maps to the directory demo_abc; nothing is created on disk until the first
        // save.
        return new DemoDataStore(new File(context.getFilesDir(), "demo_" + company));
    }

    public void saveCompany(String qrCode, CompanyInfo companyInfo) throws IOException {
        write("company", qrCode, companyInfo);
    }

    public void saveStore(String qrCode, Map<String, String> store) throws IOException {
        // The copy into a HashMap makes the payload a concrete serializable map, whatever map type
        // the caller passed.
        write("store", qrCode, new HashMap<String, String>(store));
    }

    /**
     * @throws IOException when no company was saved
     */
    public CompanyInfo loadCompany() throws IOException {
        return (CompanyInfo) read("company");
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> loadStore() throws IOException {
        return (Map<String, String>) read("store");
    }

    private void write(String name, String qrCode, Object data) throws IOException {
        // mkdirs only runs when the directory is missing, so a false result means it could not be
        // created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, name)));
        try {
            out.writeObject(qrCode);
            out.writeObject(data);
        } finally {
            out.close();
        }
    }

    private Object read(String name) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(directory, name)));
        try {
            // Discards the stored QR code. A missing file surfaces as FileNotFoundException, which
            // is an IOException.
            in.readObject();
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
