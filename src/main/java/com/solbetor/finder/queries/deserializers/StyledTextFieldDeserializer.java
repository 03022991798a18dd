/*
 * Builds the field by hand from BackgroundColor and one text member; every other JSON member is
 * ignored and absent members are skipped.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledTextField;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a text field style. Its hint is given as Text, or as Hint.
 */
public class StyledTextFieldDeserializer implements JsonDeserializer<StyledTextField> {

    @Override
    public StyledTextField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        StyledTextField field = new StyledTextField();
        if (jObj.has("BackgroundColor")) {
            // The colour goes back through the context as a StateColor rather than being parsed
            // here.
            field.setBackgroundColor((StateColor) context.deserialize(jObj.get("BackgroundColor"), StateColor.class));
        }
        // Text wins when both are present: {"Text":"a","Hint":"b"} sets "a", and Hint is consulted
        // only when Text is missing.
        if (jObj.has("Text")) {
            field.setText(jObj.get("Text").getAsString());
        } else if (jObj.has("Hint")) {
            field.setText(jObj.get("Hint").getAsString());
        }
        return field;
    }
}
