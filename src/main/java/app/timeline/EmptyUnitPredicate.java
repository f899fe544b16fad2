/*
 * Decides whether a timeline unit carries no fade, mute or volume edits. That means no fade in, no
 * fade out, not muted, and volume exactly 1.0.
 */
package app.timeline;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class EmptyUnitPredicate extends Lambda implements Function1 {
    public static final EmptyUnitPredicate INSTANCE = new EmptyUnitPredicate();

    public EmptyUnitPredicate() {
        super(1);
    }

    public final boolean isEmptyUnit(TimelineUnit timelineUnit) {
        boolean hasFadeIn;
        boolean hasFadeOut;
        // Only positive durations count as fades, so zero or a negative value is treated as no
        // fade.
        if (timelineUnit.getFadeInDurationUs() > 0) {
            hasFadeIn = true;
        } else {
            hasFadeIn = false;
        }
        if (timelineUnit.getFadeOutDurationUs() > 0) {
            hasFadeOut = true;
        } else {
            hasFadeOut = false;
        }
        // Example: a unit with volume 0.5, or a fade-in duration of 1, is not empty.
        return !hasFadeIn && !hasFadeOut && !timelineUnit.isMuted() && timelineUnit.getVolume() == 1.0f;
    }

    @Override
    public Object invoke(Object unit) {
        return isEmptyUnit((TimelineUnit) unit);
    }
}
