/*
 * Parses a timeline unit with a Gson that sends its Clip fields through ClipDeserializer, then
 * fills in a missing rotation from the raw JSON. The raw object is kept so that applyUserRotate
 * can read the clip's "UserRotate" key after parsing.
 */
package fx.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.timeline.Clip;
import app.timeline.MediaClip;
import app.timeline.TimelineUnit;

import java.lang.reflect.Type;

public class ClipItemDeserializer implements JsonDeserializer<TimelineUnit> {

    public final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Clip.class, new ClipDeserializer())
            .create();


    @Override
    public TimelineUnit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonUnit = json.getAsJsonObject();
        // Clip-typed fields inside the unit are handled by the registered ClipDeserializer, not by
        // plain reflection.
        TimelineUnit unit = gson.fromJson(jsonUnit, TimelineUnit.class);
        applyUserRotate(unit, jsonUnit);
        return unit;
    }

    // A media unit without rotation takes the "UserRotate" value of its clip, if present
    public final void applyUserRotate(TimelineUnit unit, JsonObject json) {
        // Only a rotation of 0 counts as unset, so a stored non-zero rotation always wins.
        if (unit.getRotation() != 0){
            return;
        }

        if (!(unit.getClip() instanceof MediaClip)) {
            return;
        }
        // Returns null when "timelineClip" is absent, and the method then leaves the unit
        // unchanged.
        JsonObject clipJson = json.getAsJsonObject("timelineClip");
        if (clipJson == null) {
            return;
        }

        JsonElement userRotate = clipJson.get("UserRotate");
        if (userRotate == null) {
            return;
        }

        // For example, a unit with rotation 0 whose clip JSON holds "UserRotate": 90 ends with
        // rotation 90.
        unit.setRotation(userRotate.getAsInt());
    }
}
