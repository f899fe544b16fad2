/*
 * Compares the degree parameter of the default Sharpness effect from EffectManager with the
 * parameter of the same name on the clip's colour-adjust holder. A missing default effect counts
 * as a match. So does a non-integer default parameter, or a missing or non-integer parameter on
 * the clip.
 */
package app.timeline;

import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.IntParam;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SharpnessPredicate extends Lambda implements Function1 {
    public static final SharpnessPredicate INSTANCE = new SharpnessPredicate();

    public SharpnessPredicate() {
        super(1);
    }

    public final boolean matchesSharpness(MediaClip mediaClip) {
        boolean matches = true;
        Effect defaultEffect = EffectManager.getEffect("private_", "Sharpness");

        if (defaultEffect == null) {
            return true;
        }
        EffectParam defaultParam =
            defaultEffect.getParameter("IDS_Vi_Param_Degree_Name");
        if (!(defaultParam instanceof IntParam)) {
            return true;
        }
        // A clip with no colour-adjust holder, or a holder without an effect, leaves clipParam
        // null, and the clip then matches.
        EffectHolder colorAdj = mediaClip.getColorAdj();
        EffectParam clipParam = null;
        if (colorAdj != null) {
            Effect effect = colorAdj.effect;
            if (effect != null) {
                clipParam =
                    effect.getParameter("IDS_Vi_Param_Degree_Name");
            }
        }

        // Only integer parameters on both sides are compared, using their visual values.
        if(clipParam instanceof IntParam) {
            if(((IntParam) defaultParam).getVisualValue() != ((IntParam) clipParam).getVisualValue()) matches = false;
        }
        return matches;
    }

    @Override
    public Object invoke(Object clip) {
        return matchesSharpness((MediaClip) clip);
    }
}
