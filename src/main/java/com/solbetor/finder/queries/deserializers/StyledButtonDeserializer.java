/*
 * Builds the StyledButton by hand from two optional members, so no other JSON member is read. Each
 * colour is handed back to the context as a StateColor, letting whatever the Gson has for
 * StateColor accept its several forms, and readColours is package-visible so the divider reader
 * can share it.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledButton;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a button style. Its Colours may be a list or a single colour, which becomes a list of
 * one.
 */
public class StyledButtonDeserializer implements JsonDeserializer<StyledButton> {

    @Override
    public StyledButton deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        StyledButton button = new StyledButton();
        // A missing member leaves its setter uncalled, so the button keeps whatever its
        // constructor gave it.
        if (jObj.has("BackgroundColor")) {
            button.setBackgroundColor((StateColor) context.deserialize(jObj.get("BackgroundColor"), StateColor.class));
        }
        if (jObj.has("Colours")) {
            button.setColours(readColours(jObj.get("Colours"), context));
        }
        return button;
    }

    /**
     * Also used for dividers, whose Colours take the same forms.
     */
    static List<StateColor> readColours(JsonElement json, JsonDeserializationContext context) {
        List<StateColor> colours = new ArrayList<>();
        // An array of three colours gives a list of three in the same order; an empty array gives
        // an empty list.
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                colours.add((StateColor) context.deserialize(element, StateColor.class));
            }
        } else {
            colours.add((StateColor) context.deserialize(json, StateColor.class));
        }
        return colours;
    }
}
