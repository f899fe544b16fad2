/*
 * Reports whether a media clip has at least one effect in the Fx category.
 */
package app.timeline;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class FxListPredicate extends Lambda implements Function1 {
    public static final FxListPredicate INSTANCE = new FxListPredicate();

    public FxListPredicate() {
        super(1);
    }

    public final boolean hasFxList(MediaClip mediaClip) {
        // The returned list is used without a null check, so getEffectsByCategory must return a
        // list, possibly an empty one.
        List<EffectHolder> allHolders = mediaClip.getEffectsByCategory("Fx");
        // the last index is non-negative only for a non-empty list
        if(allHolders.size() - 1 >= 0) {
            EffectHolder effectHolder = allHolders.get(0);
            return true;
        }
        return false;
    }

    /**
     * Adapter for Kotlin callers: casts to MediaClip and boxes the result.
     */
    @Override
    public Object invoke(Object clip) {
        return hasFxList((MediaClip) clip);
    }
}
