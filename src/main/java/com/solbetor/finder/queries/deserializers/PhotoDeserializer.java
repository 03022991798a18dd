/*
 * Always returns a new Photo and only ever sets its URL; any other members of the object form are
 * ignored.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.stations.Photo;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a photo given either as its URL alone or as an object with a Url.
 */
public class PhotoDeserializer implements JsonDeserializer<Photo> {

    @Override
    public Photo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Photo photo = new Photo();
        if (json.isJsonObject()) {
            JsonObject jObj = json.getAsJsonObject();
            // An object without Url gives a Photo whose URL setter was never called.
            if (jObj.has("Url")) {
                photo.setUrl(jObj.get("Url").getAsString());
            }
        } else {
            // A bare string primitive is used as the URL directly, with no trimming or checking.
            photo.setUrl(json.getAsString());
        }
        return photo;
    }
}
