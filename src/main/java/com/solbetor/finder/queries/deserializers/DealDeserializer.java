/*
 * Splits deals into two read paths: a coupon goes back through the context, so any handling
 * registered for Coupon applies, while every other deal is read by a separate Gson with no custom
 * deserializers. That Gson maps Java field names such as enumType to JSON names such as EnumType.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.promotions.Coupon;
import com.solbetor.finder.entities.promotions.Deal;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Picks the class of each deal from its integer EnumType field: 1 is a coupon, anything else (or
 * none) a plain deal.
 */
public class DealDeserializer implements JsonDeserializer<Deal> {

    /**
     * Reads plain deals; the context would hand a Deal back to this deserializer.
     */
    private static final Gson PLAIN = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();

    @Override
    public Deal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        // EnumType 2, 0 or a missing field all take the plain path.
        if (jObj.has("EnumType") && jObj.get("EnumType").getAsInt() == 1) {
            return context.deserialize(jObj, Coupon.class);
        }
        return PLAIN.fromJson(jObj, Deal.class);
    }
}
