/*
 * Reports whether an image clip has a moving region of interest, meaning its begin and end
 * rectangles differ. Video clips, clips with no region, and clips with equal rectangles all give
 * false.
 */
package app.timeline;

import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RoiTransformPredicate extends Lambda implements Function1 {
    public static final RoiTransformPredicate INSTANCE = new RoiTransformPredicate();

    public RoiTransformPredicate() {
        super(1);
    }

    public final boolean isRoiTransformed(MediaClip mediaClip) {
        if (mediaClip.getRoi() != null) {
            RoiEffect roiEffect = mediaClip.getRoi();
            RoiEffect.NormalizedRect beginRoi = roiEffect.getBeginRoi();
            RoiEffect endRoiEffect = mediaClip.getRoi();
            // The image check comes after the rectangle test, so a video whose region moves still
            // returns false.
            if (Objects.equals(beginRoi, endRoiEffect.getEndRoi()) || !mediaClip.isImage()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public Object invoke(Object clip) {
        return isRoiTransformed((MediaClip) clip);
    }
}
