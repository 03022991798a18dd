/*
 * Converts one JSON entry into a Data by letting Gson's context read the Keys list and walking the
 * Value through readValue. Primitives and arrays become plain Java values here, while an object
 * goes back to the context with the class that classFor picks, so any adapter registered for that
 * class on the same Gson runs. Arrays recurse element by element, so nested lists of any depth,
 * including lists of styled objects, come out as nested ArrayLists.
 */
package com.solbetor.finder.queries.deserializers;

import com.solbetor.finder.entities.styledviewdata.Data;
import com.solbetor.finder.entities.styledviewdata.ExternalCheckinObject;
import com.solbetor.finder.entities.styledviewdata.ExternalRewardsObject;
import com.solbetor.finder.entities.styledviewdata.ExternalShareObject;
import com.solbetor.finder.entities.styledviewdata.Point;
import com.solbetor.finder.entities.styledviewdata.StyledButton;
import com.solbetor.finder.entities.styledviewdata.StyledDivider;
import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.entities.styledviewdata.StyledSlideScreen;
import com.solbetor.finder.entities.styledviewdata.StyledTableCell;
import com.solbetor.finder.entities.styledviewdata.StyledTextField;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.solbetor.finder.entities.translations.TranslationDictionary;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a configuration entry: its Keys and its Value. A text, number or boolean value stays as
 * it is (whole numbers as Integer, others as Double), and a list becomes an ArrayList of such
 * values. An object value is read into the class its
 * integer EnumType field names: 1 StyledView, 2 StyledLabel, 3 StyledButton, 4 StyledDivider,
 * 5 StyledTextField, 6 StyledTableCell, 7 StyledSlideScreen, 8 ExternalCheckinObject,
 * 9 ExternalShareObject, 10 ExternalRewardsObject, 11 Point, 12 TranslationDictionary. An object
 * without a known EnumType is read as a StyledView.
 */
public class DataDeserializer implements JsonDeserializer<Data> {

    /**
     * A TypeToken keeps the String element type, which List.class alone would lose to erasure.
     */
    private static final Type KEYS_TYPE = new TypeToken<List<String>>() {
    }.getType();

    @Override
    public Data deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        Data data = new Data();
        data.setKeys((List<String>) context.deserialize(jObj.get("Keys"), KEYS_TYPE));
        data.setValue(readValue(jObj.get("Value"), context));
        return data;
    }

    private Object readValue(JsonElement json, JsonDeserializationContext context) {
        // Covers both an absent member, which JsonObject.get returns as Java null, and an explicit
        // JSON null; both give a null value.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                // Every number goes through double: 42 or 42.0 becomes Integer 42, 3.5 stays
                // Double 3.5, and 3000000000 stays a Double because it is above Integer.MAX_VALUE.
                double number = primitive.getAsDouble();
                return number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
            }
            return primitive.getAsString();
        }
        if (json.isJsonArray()) {
            List<Object> values = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                values.add(readValue(element, context));
            }
            return values;
        }
        // Only objects reach this point, since null, primitives and arrays have already returned.
        JsonObject jObj = json.getAsJsonObject();
        // A missing EnumType defaults to 1, which classFor maps to StyledView, as it does unknown
        // values such as 0 or 13.
        int type = jObj.has("EnumType") ? jObj.get("EnumType").getAsInt() : 1;
        // Going through the context rather than a new Gson keeps the custom deserializers
        // registered on the calling Gson in play.
        return context.deserialize(jObj, classFor(type));
    }

    private Class<?> classFor(int type) {
        switch (type) {
            case 2: return StyledLabel.class;
            case 3: return StyledButton.class;
            case 4: return StyledDivider.class;
            case 5: return StyledTextField.class;
            case 6: return StyledTableCell.class;
            case 7: return StyledSlideScreen.class;
            case 8: return ExternalCheckinObject.class;
            case 9: return ExternalShareObject.class;
            case 10: return ExternalRewardsObject.class;
            case 11: return Point.class;
            case 12: return TranslationDictionary.class;
            default: return StyledView.class;
        }
    }
}
