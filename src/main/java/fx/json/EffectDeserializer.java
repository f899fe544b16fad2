/*
 * Builds an EffectBase from JSON by its integer "effectType". Type 1 gives a solid
 * BackgroundEffect from "backgroundColor". Type 2 gives a GradientParam from a map of colour stops
 * and its start and end points. A missing "effectType" or any other value returns null, and the
 * context is never used.
 */
package fx.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.timeline.BackgroundEffect;
import app.timeline.EffectBase;
import app.timeline.GradientParam;

import java.lang.reflect.Type;
import java.util.TreeMap;

public class EffectDeserializer implements JsonDeserializer<EffectBase> {
    @Override
    public EffectBase deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement property = jsonObject.get("effectType");

        // An object without "effectType", such as {}, yields null instead of an exception.
        if (property == null) {
            return null;
        }

        int type = property.getAsInt();
        if (type == 1) {
            // Solid background colour
            int color = jsonObject.get("backgroundColor").getAsInt();
            return new BackgroundEffect(color);
        } else if (type == 2) {
            // Gradient: colour stops keyed by position, plus start and end points
            JsonObject colorListObject = jsonObject.get("colorList").getAsJsonObject();
            // A TreeMap orders stops by their numeric position rather than by key text: keys
            // "1.0", "0.5" and "0.25" come out as 0.25, 0.5, 1.0. A key that is not a number
            // throws NumberFormatException.
            TreeMap<Float, Integer> colorList = new TreeMap<>();
            for (String key : colorListObject.keySet()) {
                colorList.put(Float.parseFloat(key), colorListObject.get(key).getAsInt());
            }
            GradientParam param = new GradientParam(colorList);
            float startPosX = jsonObject.get("startPosX").getAsFloat();
            float startPosY = jsonObject.get("startPosY").getAsFloat();
            float endPosX = jsonObject.get("endPosX").getAsFloat();
            float endPosY = jsonObject.get("endPosY").getAsFloat();
            // All four coordinate fields are required, and a missing one throws a
            // NullPointerException before the setters run.
            param.setStart(startPosX, startPosY);
            param.setEnd(endPosX, endPosY);
            return param;
        }

        return null;
    }
}
