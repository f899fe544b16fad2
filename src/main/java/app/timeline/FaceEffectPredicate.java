/*
 * Reports whether a media clip has a skin-smooth effect holder attached, whatever its parameter
 * values. FaceParamsPredicate is the check that compares those values.
 */
package app.timeline;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class FaceEffectPredicate extends Lambda implements Function1 {
    public static final FaceEffectPredicate INSTANCE = new FaceEffectPredicate();

    public FaceEffectPredicate() {
        super(1);
    }

    public final boolean hasFaceEffect(MediaClip mediaClip) {
        if(mediaClip.getSkinSmooth() != null) {
            return true;
        }
        return false;
    }

    @Override
    public Object invoke(Object clip) {
        return hasFaceEffect((MediaClip) clip);
    }
}
