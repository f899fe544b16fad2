/*
 * Reports whether a timeline unit's media clip is reframed. That means either it has a fixed
 * region of interest that is not the unit rectangle, or the unit itself is rotated.
 */
package app.timeline;

import app.zoom.ZoomTouchListener;

import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RoiUnitPredicate extends Lambda implements Function1 {
    public static final RoiUnitPredicate INSTANCE = new RoiUnitPredicate();

    public RoiUnitPredicate() {
        super(1);
    }

    public final boolean isRoiUnit(TimelineUnit timelineUnit) {
        boolean hasStaticRoi;

        Clip clip = timelineUnit.getClip();
        // Units whose clip is null or not a MediaClip return false even when rotated, because the
        // rotation check sits inside this branch.
        if(clip != null && (clip instanceof MediaClip)) {
            MediaClip matchingClip = (MediaClip)clip;
            // a region of interest that stays the same and differs from the unit rect
            if(matchingClip.getRoi() != null && Objects.equals(matchingClip.getRoi().getBeginRoi(), matchingClip.getRoi().getEndRoi())) {
                hasStaticRoi = !Objects.equals(matchingClip.getRoi().getBeginRoi(), new RoiEffect.NormalizedRect(ZoomTouchListener.UNIT_RECT));
            }  else {
                hasStaticRoi = false;
            }
            // Example: rotation 90 with no region returns true. Rotation 0 with a moving region
            // returns false.
            if(hasStaticRoi || timelineUnit.getRotation() != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object invoke(Object unit) {
        return isRoiUnit((TimelineUnit) unit);
    }
}
