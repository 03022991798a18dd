/*
 * Reads only BackgroundColor; the concrete class comes from the type Gson asked for, not from
 * anything in the JSON.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledSlideScreen;
import com.solbetor.finder.entities.styledviewdata.StyledTableCell;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads the styles of whole areas, table cells and slide screens, into the class asked for.
 */
public class StyledScreenDeserializer implements JsonDeserializer<StyledView> {

    @Override
    public StyledView deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        // Only a request for exactly StyledSlideScreen builds one; any other requested type,
        // StyledTableCell or otherwise, yields a StyledTableCell.
        StyledView style = typeOfT == StyledSlideScreen.class ? new StyledSlideScreen() : new StyledTableCell();
        if (jObj.has("BackgroundColor")) {
            // The colour goes through the context, so it is read by whatever the Gson has for
            // StateColor.
            style.setBackgroundColor((StateColor) context.deserialize(jObj.get("BackgroundColor"), StateColor.class));
        }
        return style;
    }
}
