/*
 * Builds one StateColor whose normal and pressed values are both always set, reading each single
 * colour through readColor.
 */
package com.solbetor.finder.queries.deserializers;

import android.graphics.Color;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a colour given either as one colour, used for both states, or as an object with Normal and
 * Pressed colours; a missing Pressed colour is the Normal one. A colour is a "#RRGGBB" or
 * "#AARRGGBB" string, or an int.
 */
public class StateColorDeserializer implements JsonDeserializer<StateColor> {

    @Override
    public StateColor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        StateColor stateColor = new StateColor();
        if (json.isJsonObject()) {
            JsonObject jObj = json.getAsJsonObject();
            // Normal is required in the object form: without it readColor receives null and fails
            // on its first call.
            int normal = readColor(jObj.get("Normal"));
            stateColor.setNormal(normal);
            stateColor.setPressed(jObj.has("Pressed") ? readColor(jObj.get("Pressed")) : normal);
        } else {
            int color = readColor(json);
            stateColor.setNormal(color);
            stateColor.setPressed(color);
        }
        return stateColor;
    }

    private int readColor(JsonElement json) {
        // Numbers are used unchanged as Android colour ints, so the alpha byte must be included:
        // 255 alone is fully transparent blue.
        if (json.getAsJsonPrimitive().isNumber()) {
            return json.getAsInt();
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot read; "#FF0000"
        // gives opaque red.
        return Color.parseColor(json.getAsString());
    }
}
