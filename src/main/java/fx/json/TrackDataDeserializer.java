/*
 * Rebuilds a KeyframeMap from a "data" object with two levels of nesting: outer keys map to
 * objects whose values are keyframes. Each keyframe's integer "type" picks its class (0 PiPEffect,
 * 1 OpacityEffect, 2 MaskParams, 3 VolumeKeyframe). Keyframes are parsed by a plain Gson and added
 * under the outer key only.
 */
package fx.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.timeline.Keyframe;
import app.timeline.KeyframeMap;
import app.timeline.VolumeKeyframe;
import app.timeline.MaskParams;
import app.timeline.OpacityEffect;
import app.timeline.PiPEffect;

import java.lang.reflect.Type;

public class TrackDataDeserializer implements JsonDeserializer<KeyframeMap> {
    /**
     * A plain Gson with no adapters, so keyframe fields are read by default reflection.
     */
    public static final Gson GSON = new Gson();

    @Override
    public KeyframeMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        KeyframeMap trackData = new KeyframeMap();

        JsonObject jsonObject = json.getAsJsonObject();
        // "data" is required; if it is missing, dataElement is null and the next line throws.
        JsonElement dataElement = jsonObject.get("data");
        JsonObject dataObject = dataElement.getAsJsonObject();
        for (String startUs : dataObject.keySet()) {
            JsonObject timeMapObject = dataObject.get(startUs).getAsJsonObject();
            // The inner key is used only for lookup. For example, {"0": {"100": {"type": 1},
            // "200": {"type": 3}}} adds an OpacityEffect and a VolumeKeyframe, both under "0".
            for (String timeUs : timeMapObject.keySet()) {
                JsonElement keyframeElement = timeMapObject.get(timeUs);
                JsonObject keyframeObject = keyframeElement.getAsJsonObject();
                int trackType = keyframeObject.get("type").getAsInt();

                // The "type" value picks the keyframe class
                Keyframe keyframe = null;
                if (trackType == 0) {
                    keyframe = GSON.fromJson(keyframeObject, PiPEffect.class);
                } else if (trackType == 1) {
                    keyframe = GSON.fromJson(keyframeObject, OpacityEffect.class);
                } else if (trackType == 2) {
                    keyframe = GSON.fromJson(keyframeObject, MaskParams.class);
                } else if (trackType == 3) {
                    keyframe = GSON.fromJson(keyframeObject, VolumeKeyframe.class);
                }

                // Keyframes with any other type, for example 4, are dropped without notice.
                if (keyframe != null) {
                    trackData.addKeyframe(startUs, keyframe);
                }
            }
        }

        return trackData;
    }
}
