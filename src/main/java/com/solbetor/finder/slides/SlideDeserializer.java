/*
 * Turns each slide JSON object into a typed slide model by reading its integer EnumType and
 * handing the same object back to the Gson context as the matching class. Any other type value
 * yields a placeholder empty layout, so an unrecognized type gives a model rather than an error.
 */
package com.solbetor.finder.slides;

import com.solbetor.finder.entities.slides.SlideDivider;
import com.solbetor.finder.entities.slides.SlideImage;
import com.solbetor.finder.entities.slides.SlideLabel;
import com.solbetor.finder.entities.slides.SlideLayout;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SlideDeserializer implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();
        Object model;
        // The object must carry a numeric EnumType member. Values 1 and 2 both decode as a layout,
        // so EnumType 2 gives a SlideLayout exactly as 1 does.
        switch (jObj.get("EnumType").getAsInt()) {
            case 1: model = context.deserialize(jObj, SlideLayout.class); break;
            case 2: model = context.deserialize(jObj, SlideLayout.class); break;
            case 3: model = context.deserialize(jObj, SlideImage.class); break;
            case 4: model = context.deserialize(jObj, SlideLabel.class); break;
            case 5: model = context.deserialize(jObj, SlideDivider.class); break;
            // Unknown slide types fall back to an empty layout
            default: model = createEmptyLayout();
        }
        return model;
    }

    /**
     * The fallback has an empty cell list, direction 1, EnumType 1 and style key "Empty", so it
     * reads as an ordinary layout with nothing to draw.
     */
    private SlideLayout createEmptyLayout() {
        SlideLayout emptyLayout = new SlideLayout();
        emptyLayout.setCells(new ArrayList<>());
        emptyLayout.setDirection(1);
        emptyLayout.setEnumType(1);
        emptyLayout.setStyleKey("Empty");
        return emptyLayout;
    }
}
