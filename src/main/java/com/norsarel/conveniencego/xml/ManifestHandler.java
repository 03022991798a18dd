/*
 * Builds a Manifest while SAX reads the XML. Only File elements are used: each becomes a JSON
 * object of its attributes, added under its Name, and every other element is ignored. Read
 * getManifest once the parse has ended.
 */
package com.norsarel.conveniencego.xml;

import com.norsarel.conveniencego.data.Manifest;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a company's content manifest (GetContentManifest):
 * <pre>
 * &lt;Manifest&gt;
 *   &lt;File Name="background.jpg" UploadTime="1700000000000"/&gt;
 * &lt;/Manifest&gt;
 * </pre>
 * Each File becomes an entry named by its Name, holding all its attributes; UploadTime (epoch
 * milliseconds) is stored as a number.
 */
public class ManifestHandler extends DefaultHandler {

    private Manifest manifest = new Manifest();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals("File")) {
            try {
                JSONObject entry = new JSONObject();
                for (int i = 0; i < attributes.getLength(); i++) {
                    entry.put(attributes.getQName(i), attributes.getValue(i));
                }
                // The loop has already put UploadTime as a string; this put replaces it with a
                // long. A non-number there ends the parse with a SAXException that wraps the
                // NumberFormatException.
                if (attributes.getValue("UploadTime") != null) {
                    entry.put("UploadTime", Long.parseLong(attributes.getValue("UploadTime")));
                }
                manifest.addEntry(attributes.getValue("Name"), entry);
            } catch (JSONException | NumberFormatException e) {
                throw new SAXException(e);
            }
        }
    }

    public Manifest getManifest() {
        return manifest;
    }
}
