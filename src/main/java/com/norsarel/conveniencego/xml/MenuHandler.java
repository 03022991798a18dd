/*
 * Fills one MenuData as SAX reads the menu XML. Menu sets the scan flag, Filter opens a filter,
 * Entry adds to the open filter, and Sell records an item for lookup. The open filter's name is
 * the only state carried between callbacks, so entries must sit inside their Filter. Read
 * getMenuData after the parse.
 */
package com.norsarel.conveniencego.xml;

import com.norsarel.conveniencego.util.MenuData;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the menu configuration of a site (GetMenuConfiguration):
 * <pre>
 * &lt;Menu ScanEnabled="true"&gt;
 *   &lt;Filter Name="root" Title="Shop while you pump"&gt;
 *     &lt;Entry img="drinks.png" headline="Drinks" body="Cold drinks" layout="..." gotofilter="drinks"/&gt;
 *     &lt;Entry img="water.png" headline="Water" body="Still water" layout="..." sellid="12"/&gt;
 *   &lt;/Filter&gt;
 *   &lt;Sell Id="12" Barcode="0123456789012" Name="Water" Price="1.49" ItemExternalID="W12" Carwash="..."/&gt;
 * &lt;/Menu&gt;
 * </pre>
 * Every attribute of an Entry becomes a key of its JSON entry. A Sell is found by its Id and, when
 * it has one, by its Barcode; Carwash is only given for car wash items.
 */
public class MenuHandler extends DefaultHandler {

    private MenuData menuData = new MenuData();
    /**
     * Set when a Filter starts and cleared when it ends, so an Entry outside any Filter goes to
     * getFilter(null).
     */
    private String currentFilter;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            if (qName.equals("Menu")) {
                // parseBoolean gives true only for "true", in any case; a missing attribute gives
                // false.
                menuData.setScanEnabled(Boolean.parseBoolean(attributes.getValue("ScanEnabled")));
            } else if (qName.equals("Filter")) {
                currentFilter = attributes.getValue("Name");
                if (attributes.getValue("Title") != null) {
                    menuData.setTitle(currentFilter, attributes.getValue("Title"));
                }
                menuData.getFilter(currentFilter);
            } else if (qName.equals("Entry")) {
                JSONObject entry = new JSONObject();
                for (int i = 0; i < attributes.getLength(); i++) {
                    entry.put(attributes.getQName(i), attributes.getValue(i));
                }
                menuData.getFilter(currentFilter).getSells().add(entry);
            } else if (qName.equals("Sell")) {
                JSONObject sell = new JSONObject();
                // The keys are renamed to lower case, except ItemExternalID. org.json's put with a
                // null value removes the key, so a missing attribute leaves its key out.
                sell.put("name", attributes.getValue("Name"));
                sell.put("price", attributes.getValue("Price"));
                sell.put("ItemExternalID", attributes.getValue("ItemExternalID"));
                if (attributes.getValue("Carwash") != null) {
                    sell.put("carwash", attributes.getValue("Carwash"));
                }
                // The same JSONObject is stored under both the Id and the Barcode, so either key
                // reaches one shared object.
                menuData.putSell(attributes.getValue("Id"), sell);
                if (attributes.getValue("Barcode") != null) {
                    menuData.putSell(attributes.getValue("Barcode"), sell);
                }
            }
        } catch (JSONException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("Filter")) {
            currentFilter = null;
        }
    }

    public MenuData getMenuData() {
        return menuData;
    }
}
