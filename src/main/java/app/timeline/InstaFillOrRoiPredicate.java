/*
 * Reports whether a media clip uses instant fill or a fixed region of interest that is not the
 * unit rectangle. Instant fill counts when it is enabled, when a background colour is set, or when
 * the background pattern path is non-empty. The region half counts only when the begin and end
 * rectangles are equal. An animated region does not count here.
 */
package app.timeline;

import app.zoom.ZoomTouchListener;

import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class InstaFillOrRoiPredicate extends Lambda implements Function1 {
    public static final InstaFillOrRoiPredicate INSTANCE = new InstaFillOrRoiPredicate();

    public InstaFillOrRoiPredicate() {
        super(1);
    }

    public final boolean hasInstaFillOrRoi(MediaClip mediaClip) {
        boolean hasInstaFill;
        boolean hasStaticRoi;
        // With fill disabled and no colour, only a non-empty pattern turns this half on. An empty
        // pattern string leaves it false.
        if (!mediaClip.isInstaFillEnabled() && mediaClip.getInstaFillBackgroundColor() == null) {
            if (mediaClip.getInstaFillBackgroundPattern() != null) {
                CharSequence patternPath = mediaClip.getInstaFillBackgroundPattern();
                if (patternPath.length() > 0) {
                    hasInstaFill = true;
                } else {
                    hasInstaFill = false;
                }
            } else {
                hasInstaFill = false;
            }
        } else {
            hasInstaFill = true;
        }
        // a region of interest that stays the same and differs from the unit rect
        if (mediaClip.getRoi() != null) {
            RoiEffect roiEffect = mediaClip.getRoi();
            RoiEffect.NormalizedRect beginRoi = roiEffect.getBeginRoi();
            RoiEffect endRoiEffect = mediaClip.getRoi();
            if (Objects.equals(beginRoi, endRoiEffect.getEndRoi())) {
                RoiEffect currentRoiEffect = mediaClip.getRoi();
                // Example: begin and end both equal to the unit rectangle give false. Begin and
                // end both equal to some other rectangle give true.
                if (!Objects.equals(currentRoiEffect.getBeginRoi(), new RoiEffect.NormalizedRect(ZoomTouchListener.UNIT_RECT))) {
                    hasStaticRoi = true;
                } else {
                    hasStaticRoi = false;
                }
            } else {
                hasStaticRoi = false;
            }
        } else {
            hasStaticRoi = false;
        }
        // Either half alone is enough, so a clip with only a background colour returns true.
        return hasInstaFill || hasStaticRoi;
    }

    @Override
    public Object invoke(Object clip) {
        return hasInstaFillOrRoi((MediaClip) clip);
    }
}
