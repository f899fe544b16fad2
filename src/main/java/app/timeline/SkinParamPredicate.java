/*
 * Compares one named float parameter of a clip's skin-smooth effect with the default SkinSmooth
 * effect of the Face group from EffectManager. Unlike the colour predicates, a type mismatch
 * reports a difference. A default parameter that is not a float gives false, and so does a clip
 * parameter that exists but is not a float.
 */
package app.timeline;

import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class SkinParamPredicate extends Lambda implements Function2 {
    public static final SkinParamPredicate INSTANCE = new SkinParamPredicate();

    public SkinParamPredicate() {
        super(2);
    }

    public final boolean matchesSkinParam(MediaClip mediaClip, String paramName) {
        boolean matches = true;
        Effect defaultEffect = EffectManager.getEffect("Face", "SkinSmooth");

        // With no default effect there is nothing to compare, so the clip is treated as matching.
        if(defaultEffect == null) return true;
        EffectParam effectParam =
            defaultEffect.getParameter(paramName);
        if(!(effectParam instanceof FloatParam)) {
            return false;
        }
        EffectHolder holder = mediaClip.getSkinSmooth();
        EffectParam clipParam = null;
        if(holder != null) {
            Effect clipEffect = holder.effect;
            if(clipEffect != null) {
                clipParam =
                    clipEffect.getParameter(paramName);
            }
        }
        // A clip without the effect or without this parameter still matches. Only a float
        // parameter that is present is compared, using exact equality.
        if(clipParam != null) {
            if(!(clipParam instanceof FloatParam)) {
                return false;
            }
            if(((FloatParam) effectParam).getVisualValue() != ((FloatParam) clipParam).getVisualValue()) {
                matches = false;
            }
        }
        return matches;
    }

    @Override
    public Object invoke(Object clip, Object paramName) {
        return matchesSkinParam((MediaClip) clip, (String) paramName);
    }
}
