/*
 * Compares one named parameter of a clip's colour-adjust effect with the same parameter of the
 * default ColorAdj effect from EffectManager. It handles integer and float parameters. A parameter
 * counts as matching unless both sides hold values of the same type and those values differ. So a
 * missing effect, holder or parameter all report a match.
 */
package app.timeline;

import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ColorParamPredicate extends Lambda implements Function2 {
    public static final ColorParamPredicate INSTANCE = new ColorParamPredicate();

    public ColorParamPredicate() {
        super(2);
    }

    public final boolean matchesColorParam(MediaClip mediaClip, String paramName) {
        boolean matches = true;
        // Default values come from the shared effect registry. When it has no ColorAdj effect,
        // nothing can be compared and the clip is treated as unchanged.
        Effect defaultEffect = EffectManager.getEffect("private_", "ColorAdj");

        if(defaultEffect == null) return true;
        Effect clipEffect = null;
        EffectParam effectParam =
            defaultEffect.getParameter(paramName);
        if(effectParam instanceof IntParam) {
            EffectHolder holder = mediaClip.getColorAdj();
            if(holder != null) {
                clipEffect = holder.effect;
            }
            EffectParam clipParam = null;
            if(clipEffect != null) clipParam = clipEffect.getParameter(paramName);

            // Only an integer parameter on the clip side returns here. Otherwise control falls
            // through to the float branch below.
            if(clipParam instanceof IntParam) {
                if(((IntParam) effectParam).getVisualValue() != ((IntParam) clipParam).getVisualValue()) {
                    matches = false;
                }
                return matches;
            }
        }
        if(effectParam instanceof FloatParam) {

            EffectHolder floatHolder = mediaClip.getColorAdj();
            if(floatHolder != null) {
                clipEffect = floatHolder.effect;
            }
            EffectParam clipFloatParam = null;
            if(clipEffect != null) clipFloatParam = clipEffect.getParameter(paramName);

            if(clipFloatParam instanceof FloatParam) {
                // The float comparison is exact, so visual values 0.5 and 0.50001 count as a
                // change.
                if(((FloatParam) effectParam).getVisualValue() != ((FloatParam) clipFloatParam).getVisualValue()) {
                    matches = false;
                }
            }
        }
        return matches;
    }

    /**
     * Two-argument adapter: casts to MediaClip and String and boxes the result.
     */
    @Override
    public Object invoke(Object clip, Object paramName) {
        return matchesColorParam((MediaClip) clip, (String) paramName);
    }
}
