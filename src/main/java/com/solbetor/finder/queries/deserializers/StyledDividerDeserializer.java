/*
 * Reads the same BackgroundColor and Colours members as the button reader, plus LineStyle; absent
 * members are skipped and any other JSON member is ignored.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledDivider;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a divider style. The LineStyle comes as its number (1 solid, 2 dashed), and the Colours as
 * for a button.
 */
public class StyledDividerDeserializer implements JsonDeserializer<StyledDivider> {

    @Override
    public StyledDivider deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        StyledDivider divider = new StyledDivider();
        if (jObj.has("BackgroundColor")) {
            divider.setBackgroundColor((StateColor) context.deserialize(jObj.get("BackgroundColor"), StateColor.class));
        }
        if (jObj.has("Colours")) {
            // Shares the button's list handling, so a single colour becomes a one-element list
            // here too.
            divider.setColours(StyledButtonDeserializer.readColours(jObj.get("Colours"), context));
        }
        if (jObj.has("LineStyle")) {
            // The raw number is passed to StyledDivider.LineStyle.fromValue, which does the
            // mapping.
            divider.setLineStyle(StyledDivider.LineStyle.fromValue(jObj.get("LineStyle").getAsInt()));
        }
        return divider;
    }
}
