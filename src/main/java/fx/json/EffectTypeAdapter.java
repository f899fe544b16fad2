/*
 * Converts Effect objects to and from JSON by name and category. Writing stores the name, the
 * category, the script location as "extra", and a "params" array of each adjustable parameter's
 * name, value and hidden flag (saved as "isLink"). Reading looks the effect up in EffectManager,
 * waiting in 20 ms steps while the manager is pending, then applies the script location and
 * parameter values to the instance it returns. The paired helpers fix each value format: int,
 * float and boolean as primitives, colour as an r/g/b/a object, position as an x/y object, and
 * selection as the option text.
 */
package fx.json;

import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.effect.loader.EffectManager;
import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamSelection;
import app.effect2.PositionParam;
import app.flyer.base.FlyerService;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON serializer and deserializer for {@link Effect}.
 *
 * @see #serialize(Effect, Type, JsonSerializationContext)
 * @see #deserialize(JsonElement, Type, JsonDeserializationContext)
 */
public class EffectTypeAdapter implements JsonSerializer<Effect>, JsonDeserializer<Effect> {

    /**
     * Logger whose only override is the tag; each effect and parameter handled below is logged at
     * verbose level.
     */
    public static final FlyerService LOG = new FlyerService() {

        @Override
        public String getTag() {
            return "GLFXTypeAdapter";
        }
    };

    @Override
    public Effect deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context) {

        JsonObject jsonFx = json.getAsJsonObject();
        // Both keys are required, and a missing one throws a NullPointerException.
        String name = jsonFx.get("name").getAsString();
        String category = jsonFx.get("category").getAsString();

        LOG.logVerboseFormatted("deserialize Fx %s, category %s", name, category);

        boolean busy;
        Effect effect;

        // Wait while the effect manager is still loading effects
        do {
            // The loop repeats only while the lookup returns null and the manager reports pending.
            // A found effect, or null with nothing pending, ends it, so an unknown effect yields
            // null once loading is done. The calling thread is blocked with no time limit.
            effect = EffectManager.getEffect(category, name);
            busy = effect == null && EffectManager.isPending();

            if (busy) {
                SystemClock.sleep(20);
            }

        } while (busy);


        // The script location is applied only to a found effect that has an "extra" entry.
        if (effect != null && jsonFx.has("extra")) {
            effect.setScriptLocation(jsonFx.get("extra").getAsString());
        }

        // restoreParameters returns at once for a null effect, so a missing effect comes back as
        // null with nothing applied.
        restoreParameters(jsonFx, effect);

        return effect;
    }

    @Override
    public JsonElement serialize(Effect src,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {

        JsonObject jsonFx = new JsonObject();
        jsonFx.addProperty("name", src.getName());
        jsonFx.addProperty("category", src.getCategory());
        jsonFx.addProperty("extra", src.getScriptLocation());

        LOG.logVerboseFormatted("serialize Fx %s, category %s", src.getName(), src.getCategory());

        // A "params" key is added only when at least one parameter value is written.
        serializeParameters(jsonFx, src);

        return jsonFx;
    }

    public final JsonElement serializeBoolean(BoolParam param) {
        return new JsonPrimitive(param.getValue());
    }

    public final JsonElement serializeColor(ColorParam param) {
        // Colour is written as four separate keys, which deserializeColor reads back as ints.
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("r", new JsonPrimitive(param.getRed()));
        jsonObject.add("g", new JsonPrimitive(param.getGreen()));
        jsonObject.add("b", new JsonPrimitive(param.getBlue()));
        jsonObject.add("a", new JsonPrimitive(param.getAlpha()));
        return jsonObject;
    }

    public final JsonElement serializeFloat(FloatParam param) {
        return new JsonPrimitive(param.getValue());
    }

    public final JsonElement serializeInt(IntParam param) {
        return new JsonPrimitive(param.getValue());
    }

    public final JsonElement serializePosition(PositionParam param) {
        // Position is written as x and y keys, which readPosition reads back as floats.
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("x", new JsonPrimitive(param.getX()));
        jsonObject.add("y", new JsonPrimitive(param.getY()));
        return jsonObject;
    }

    public final JsonElement serializeSelection(ParamSelection param) {
        // A selection is stored by its chosen option's text, not its index; readSelection maps it
        // back against the current option list.
        return new JsonPrimitive(param.getSelectedOption());
    }

    public final void deserializeBoolean(BoolParam param, JsonElement jsonElement) {
        param.setValue(jsonElement.getAsBoolean());
    }

    public final void deserializeColor(ColorParam param, JsonElement jsonElement) {
        JsonObject jsonColor = jsonElement.getAsJsonObject();
        param.setRed(jsonColor.get("r").getAsInt());
        param.setGreen(jsonColor.get("g").getAsInt());
        param.setBlue(jsonColor.get("b").getAsInt());
        param.setAlpha(jsonColor.get("a").getAsInt());
    }

    public final void deserializeFloat(FloatParam param, JsonElement jsonElement) {
        param.setValue(jsonElement.getAsFloat());
    }

    public final void deserializeInt(IntParam param, JsonElement jsonElement) {
        param.setValue(jsonElement.getAsInt());
    }

    public static void readPosition(PositionParam param, JsonElement jsonElement) {
        JsonObject jsonPosition = jsonElement.getAsJsonObject();
        param.setX(jsonPosition.get("x").getAsFloat());
        param.setY(jsonPosition.get("y").getAsFloat());
    }

    public static void readSelection(ParamSelection param, JsonElement jsonElement) {
        String name = jsonElement.getAsString();
        String[] options = param.getOptions();
        // With options ["Low", "High"] and stored "High", index 1 is selected. The first match
        // wins, and a name not in the list leaves the selection unchanged.
        for (int i = 0; i < options.length; ++i) {
            if (options[i].equals(name)) {
                param.setSelectedIndex(i);
                break;
            }
        }
    }

    public final void restoreParameters(JsonObject jsonFx, Effect fx) {
        JsonElement jsonParams = jsonFx.get("params");
        if (jsonParams == null || fx == null) {
            return;
        }

        JsonArray paramsJsonArray = jsonParams.getAsJsonArray();
        // An empty array means nothing to restore.
        if (paramsJsonArray == null || paramsJsonArray.size() <= 0) {
            return ;
        }

        for (JsonElement jsonParam : paramsJsonArray) {
            // Each element must be a JSON object, otherwise the cast throws ClassCastException.
            JsonObject jsonParamObj = (JsonObject) jsonParam;
            String name = jsonParamObj.get("name").getAsString();
            JsonElement jsonValue = jsonParamObj.get("value");

            LOG.logVerboseFormatted("restoreFxParameters, Param %s", name);
            // The JSON name is the one serializeParameters took from getUniformName, and that name
            // is used to look up the matching parameter.
            EffectParam param = fx.getParameter(name);
            // A type outside these six cases leaves the value untouched, but the hidden flag below
            // is still applied.
            switch (param.getType()) {
                case INT:
                    deserializeInt((IntParam) param, jsonValue);
                    break;

                case COLOR:
                    deserializeColor((ColorParam) param, jsonValue);
                    break;

                case FLOAT:
                    deserializeFloat((FloatParam) param, jsonValue);
                    break;

                case BOOLEAN:
                    deserializeBoolean((BoolParam) param, jsonValue);
                    break;

                case SELECTION:
                    readSelection((ParamSelection) param, jsonValue);
                    break;

                case POSITION:
                    readPosition((PositionParam) param, jsonValue);
                    break;
            }

            // "isLink" is optional; when it is absent, the parameter keeps its current hidden
            // state.
            JsonElement jsonIsLink = jsonParamObj.get("isLink");
            if (jsonIsLink != null) {
                param.setHidden(jsonIsLink.getAsBoolean());
            }
        }
    }

    public final void serializeParameters(JsonObject jsonEffect, Effect fx) {
        // Only adjustable parameters are written, so any other parameter keeps whatever value the
        // looked-up effect has when it is read back.
        List<EffectParam> allParams = fx.getAdjustableParameters();
        if (allParams.isEmpty()) {
            return;
        }

        JsonArray paramsJsonArray = new JsonArray();
        for (EffectParam param : allParams) {
            JsonElement jsonValue = null;

            LOG.logVerboseFormatted("appendEffectParameters, Param %s", param.getUniformName());
            switch (param.getType()) {
                case INT:
                    jsonValue = serializeInt((IntParam) param);
                    break;

                case COLOR:
                    jsonValue = serializeColor((ColorParam) param);
                    break;

                case FLOAT:
                    jsonValue = serializeFloat((FloatParam) param);
                    break;

                case BOOLEAN:
                    jsonValue = serializeBoolean((BoolParam) param);
                    break;

                case SELECTION:
                    jsonValue = serializeSelection((ParamSelection) param);
                    break;

                case POSITION:
                    jsonValue = serializePosition((PositionParam) param);
                    break;
            }

            // A type outside the six cases leaves jsonValue null, so that parameter is skipped
            // entirely, including its hidden flag.
            if (jsonValue != null) {
                JsonObject paramObject = new JsonObject();
                paramObject.addProperty("name", param.getUniformName());
                paramObject.add("value", jsonValue);
                paramObject.addProperty("isLink", param.isHidden());
                paramsJsonArray.add(paramObject);
            }
        }

        // When nothing was written, "params" is left out, and restoreParameters treats a missing
        // "params" as nothing to restore.
        if (paramsJsonArray.size() > 0) {
            jsonEffect.add("params", paramsJsonArray);
        }
    }
}
