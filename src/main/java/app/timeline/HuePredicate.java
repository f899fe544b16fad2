/*
 * Compares the degree parameter of a clip's hue effect with the default Hue effect from
 * EffectManager. Any missing piece counts as a match. That covers the default effect, an integer
 * default parameter, the clip's hue holder, its effect, and an integer parameter on it.
 */
package app.timeline;

import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.IntParam;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HuePredicate extends Lambda implements Function1 {
    public static final HuePredicate INSTANCE = new HuePredicate();

    public HuePredicate() {
        super(1);
    }

    public final boolean matchesHueDegree(MediaClip mediaClip) {
        boolean matches = true;
        Effect defaultEffect = EffectManager.getEffect("private_", "Hue");

        if (defaultEffect == null) {
            return true;
        }
        EffectParam defaultParam =
            defaultEffect.getParameter("IDS_Vi_Param_Degree_Name");
        if (!(defaultParam instanceof IntParam)) {
            return true;
        }
        // The clip side is read through null checks on the holder and its effect, so a clip
        // without a hue effect keeps matches at true.
        EffectHolder hue = mediaClip.getHue();
        EffectParam clipParam = null;
        if (hue != null) {
            Effect effect = hue.effect;
            if (effect != null) {
                clipParam =
                    effect.getParameter("IDS_Vi_Param_Degree_Name");
            }
        }

        if(clipParam instanceof IntParam) {
            // Visual values are compared as integers. Example: default 0 against clip 30 gives
            // false, and equal values give true.
            if(((IntParam) defaultParam).getVisualValue() != ((IntParam) clipParam).getVisualValue()) matches = false;
        }
        return matches;
    }

    @Override
    public Object invoke(Object clip) {
        return matchesHueDegree((MediaClip) clip);
    }
}
