/*
 * Turns one clip JSON object into the concrete clip class picked by its integer "type" field, then
 * does per-type fix-ups on the result. Parsing uses this class's own Gson, so any Effect,
 * KeyframeMap or EffectBase fields in a clip go through the adapters in this package. The context
 * argument is never used, and an unknown type code returns null.
 */
package fx.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.core.FontCache;
import app.effect2.Effect;
import app.timeline.Clip;
import app.timeline.EditorProject;
import app.timeline.EffectBase;
import app.timeline.ImageClip;
import app.timeline.KeyframeMap;
import app.timeline.MediaClip;
import app.timeline.MusicTrack;
import app.timeline.ParticleElement;
import app.timeline.TextStyle;

import java.lang.reflect.Type;
import java.util.List;

public class ClipDeserializer implements JsonDeserializer<Clip> {
    /**
     * Adapters registered here decide how the nested effect, keyframe and background/gradient
     * fields of every clip class are read.
     */
    public final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Effect.class, new EffectTypeAdapter())
            .registerTypeAdapter(KeyframeMap.class, new TrackDataDeserializer())
            .registerTypeAdapter(EffectBase.class, new EffectDeserializer())
            .create();

    @Override
    public Clip deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        // A missing "type" makes get return null, so getAsInt throws a NullPointerException
        // instead of the switch reaching the default case.
        int clipType = jsonObject.get("type").getAsInt();
        Clip clip;
        switch (clipType) {
            case 1:
                clip = gson.fromJson(jsonObject, MediaClip.class);
                break;

            case 8:
                clip = gson.fromJson(jsonObject, ImageClip.class);
                ImageClip imageClip = (ImageClip) clip;
                // Zero or negative opacity is treated as unset, so a stored 0.0 becomes 1.0, while
                // a stored 0.5 is kept.
                if (imageClip.getPipOpacity() <= 0.0f) {
                    imageClip.setPipOpacity(1.0f);
                }
                break;

            case 2:
                clip = gson.fromJson(jsonObject, TextStyle.class);
                TextStyle textStyle = (TextStyle) clip;
                // The typeface is rebuilt from the stored font path after parsing, and initMotion
                // runs only once that typeface is set.
                textStyle.setTypeface(FontCache.loadTypeface(textStyle.getFontPath()));
                textStyle.initMotion();
                break;

            case 4:
                clip = gson.fromJson(jsonObject, MusicTrack.class);
                break;

            case 16:
                clip = gson.fromJson(jsonObject, ParticleElement.class);
                break;

            case 18:
                clip = gson.fromJson(jsonObject, EditorProject.class);
                // The title list may be absent (null); each detail that is present gets its
                // typeface loaded from its own font path.
                List<EditorProject.TitleDetail> titleDetails = ((EditorProject) clip).getTitleDetails();
                if (titleDetails != null) {
                    for (EditorProject.TitleDetail detail : titleDetails) {
                        detail.typeface = FontCache.loadTypeface(detail.fontPath);
                    }
                }
                break;
            // Any other code, for example 3, yields null rather than an exception.
            default:
                clip = null;
        }

        return clip;
    }
}
