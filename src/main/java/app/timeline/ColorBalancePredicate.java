/*
 * Reports whether a media clip's colour settings all still equal their defaults. Brightness,
 * contrast and saturation are checked through ColorParamPredicate, then hue degree and sharpness
 * through their own predicates. The checks are joined with short-circuit and, so the first
 * mismatch skips the remaining lookups.
 */
package app.timeline;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ColorBalancePredicate extends Lambda implements Function1 {
    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    public static final ColorBalancePredicate INSTANCE = new ColorBalancePredicate();

    public ColorBalancePredicate() {
        super(1);
    }

    public final boolean matchesColorBalance(MediaClip mediaClip) {
        boolean matches;
        ColorParamPredicate colorParamPredicate = ColorParamPredicate.INSTANCE;

        if(colorParamPredicate.matchesColorParam(mediaClip, "IDS_Co_Param_Brightness_Name") && colorParamPredicate.matchesColorParam(mediaClip,"IDS_Co_Param_Contrast_Name") && colorParamPredicate.matchesColorParam(mediaClip,"IDS_Co_Param_Saturation_Name") && HuePredicate.INSTANCE.matchesHueDegree(mediaClip) && SharpnessPredicate.INSTANCE.matchesSharpness(mediaClip)) {
            matches = true;
        } else {
            matches = false;
        }
        return matches;
    }

    /**
     * Adapter for Kotlin callers: casts the argument to MediaClip and returns the result boxed.
     */
    @Override
    public Object invoke(Object clip) {
        return matchesColorBalance((MediaClip) clip);
    }
}
