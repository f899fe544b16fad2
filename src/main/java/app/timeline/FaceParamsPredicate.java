/*
 * Reports whether the colour-strength and smooth-strength parameters of a clip's skin-smooth
 * effect both equal their defaults. Each comparison is delegated to SkinParamPredicate, and the
 * second lookup is skipped when the first one differs.
 */
package app.timeline;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class FaceParamsPredicate extends Lambda implements Function1 {
    public static final FaceParamsPredicate INSTANCE = new FaceParamsPredicate();

    public FaceParamsPredicate() {
        super(1);
    }

    public final boolean matchesFaceParams(MediaClip mediaClip) {
        boolean matches;
        SkinParamPredicate skinParamPredicate = SkinParamPredicate.INSTANCE;

        if(skinParamPredicate.matchesSkinParam(mediaClip, "IDS_Vi_Param_ColorStrength_Name") && skinParamPredicate.matchesSkinParam(mediaClip, "IDS_Vi_Param_SmoothStrength_Name")) {
            matches = true;
        } else {
            matches = false;
        }
        return matches;
    }

    /**
     * Adapter for Kotlin callers: casts to MediaClip and boxes the result.
     */
    @Override
    public Object invoke(Object clip) {
        return matchesFaceParams((MediaClip) clip);
    }
}
