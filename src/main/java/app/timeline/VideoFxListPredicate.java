/*
 * Reports whether a media clip has at least one effect in the VideoFx category, using the same
 * non-empty test as FxListPredicate.
 */
package app.timeline;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class VideoFxListPredicate extends Lambda implements Function1 {
    public static final VideoFxListPredicate INSTANCE = new VideoFxListPredicate();

    public VideoFxListPredicate() {
        super(1);
    }

    public final boolean hasVideoFxList(MediaClip mediaClip) {
        // The list is used without a null check, so the lookup must return a list, possibly an
        // empty one.
        List<EffectHolder> allHolders = mediaClip.getEffectsByCategory("VideoFx");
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
        return hasVideoFxList((MediaClip) clip);
    }
}
