/*
 * Builds a CompanyInfo from the JSON reply, copying each offer filter, and each card group with
 * its options, field by field. Absent keys fall back to 0, false or null. Absent top-level lists
 * stay null on CompanyInfo, while a group without Options gets an empty list. Every successful
 * parse also replaces the controller's AdConfig, using a default-constructed one when the reply
 * has no Advertisements.
 */
package com.norsarel.conveniencego.core.parser;

import com.norsarel.conveniencego.appstate.AdConfig;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.CardGroup;
import com.norsarel.conveniencego.core.model.CardOption;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.core.model.OfferFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON company info:
 * <pre>
 * {"Code": "ACME", "FilePrefix": "acme",
 *  "OfferFilters": [{"TypeId": 1, "TypeCode": 4, "Name": "Visa", "Description": "...",
 *                    "Discount": 0.1, "MinLength": 13, "MaxLength": 16, "Pattern": "^4"}],
 *  "CardGroups": [{"Id": 1, "Name": "Rewards", "Options": [{"Id": 1, "Code": "R1", "Name": "...",
 *                  "MinLength": 8, "MaxLength": 16, "Pattern": "", "Numberless": false,
 *                  "Mode": 0, "Price": 0.3}]}],
 *  "Advertisements": {"Ads": [{"image": "ad1.png", "duration": 8}], "DelaySeconds": 30}}
 * </pre>
 * Missing lists stay null. The advertisements are not part of CompanyInfo; they go to the
 * controller's AdConfig.
 */
public class JsonCompanyInfoParser implements CompanyInfoParser {

    @Override
    public CompanyInfo parse(String response) throws JSONException {
        // Throws JSONException when the text is not a JSON object; nothing is stored in that case,
        // and the AdConfig is left as it was.
        JSONObject json = new JSONObject(response);
        // A missing Code leaves the company code null.
        CompanyInfo info = new CompanyInfo(json.optString("Code", null));
        info.setFilePrefix(json.optString("FilePrefix", null));

        JSONArray filters = json.optJSONArray("OfferFilters");
        if (filters != null) {
            List<OfferFilter> list = new ArrayList<OfferFilter>();
            for (int i = 0; i < filters.length(); i++) {
                // getJSONObject throws when an entry is not an object, which fails the whole parse
                // instead of skipping that entry.
                JSONObject f = filters.getJSONObject(i);
                OfferFilter filter = new OfferFilter();
                // optInt yields 0 for a missing key, so a filter without MinLength and MaxLength
                // rejects every non-empty number in isValid.
                filter.setTypeId(f.optInt("TypeId"));
                filter.setTypeCode(f.optInt("TypeCode"));
                filter.setName(f.optString("Name", null));
                filter.setDescription(f.optString("Description", null));
                filter.setDiscount(f.optDouble("Discount", 0));
                filter.setMinLength(f.optInt("MinLength"));
                filter.setMaxLength(f.optInt("MaxLength"));
                // A missing Pattern stays null, which isValid treats as no pattern rule.
                filter.setPattern(f.optString("Pattern", null));
                list.add(filter);
            }
            info.setOfferFilters(list);
        }

        JSONArray groups = json.optJSONArray("CardGroups");
        if (groups != null) {
            List<CardGroup> list = new ArrayList<CardGroup>();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                CardGroup group = new CardGroup();
                group.setId(g.optInt("Id"));
                group.setName(g.optString("Name", null));
                List<CardOption> options = new ArrayList<CardOption>();
                JSONArray opts = g.optJSONArray("Options");
                // The null check in the loop condition gives a group without Options an empty
                // list, unlike the top-level lists, which stay null.
                for (int j = 0; opts != null && j < opts.length(); j++) {
                    JSONObject o = opts.getJSONObject(j);
                    CardOption option = new CardOption();
                    option.setId(o.optInt("Id"));
                    option.setCode(o.optString("Code", null));
                    option.setName(o.optString("Name", null));
                    option.setMinLength(o.optInt("MinLength"));
                    option.setMaxLength(o.optInt("MaxLength"));
                    option.setPattern(o.optString("Pattern", null));
                    option.setNumberless(o.optBoolean("Numberless"));
                    // A missing Mode becomes 0; CardOption compares the stored value with
                    // PaymentMode.None's value to decide whether payment setup is allowed.
                    option.setMode(o.optInt("Mode"));
                    option.setPrice(o.optDouble("Price", 0));
                    options.add(option);
                }
                group.setOptions(options);
                list.add(group);
            }
            info.setCardGroups(list);
        }

        JSONObject ads = json.optJSONObject("Advertisements");
        // Runs only after the CompanyInfo is complete, so a reply that fails earlier leaves the
        // previous AdConfig in place.
        AppController.getInstance().setAdConfig(ads != null ? new AdConfig(ads) : new AdConfig());
        return info;
    }
}
