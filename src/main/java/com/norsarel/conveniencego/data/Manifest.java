/*
 * Keeps a company's manifest entries in a map keyed by file name, alongside a list that records
 * the order in which names were first added. addEntry updates both structures, so getFileNames
 * lists each name once, even after its entry is replaced.
 */
package com.norsarel.conveniencego.data;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content manifest of a company: the names of its downloadable files and, for each, the
 * attributes the manifest gives (UploadTime among them).
 */
public class Manifest {

    private final List<String> fileNames = new ArrayList<String>();
    private final Map<String, JSONObject> entries = new HashMap<String, JSONObject>();

    /**
     * Adds or replaces the entry of a file; the file keeps its first position.
     */
    public void addEntry(String fileName, JSONObject entry) {
        if (!entries.containsKey(fileName)) {
            fileNames.add(fileName);
        }
        entries.put(fileName, entry);
    }

    public List<String> getFileNames() {
        // Returns the list itself, so callers see later additions and their own changes affect the
        // manifest.
        return fileNames;
    }

    public JSONObject getEntry(String fileName) {
        return entries.get(fileName);
    }
}
