package app.dialog;

import android.view.ScaleGestureDetector;

import com.en.creative.video.editing.widget.TimelineTrackContainerView;

/**
 * Default body of {@link TimelineTrackContainerView.TrackScaleListener#onScaleBegin}, for a
 * listener that only acts while and after the tracks scale: the start itself changes nothing.
 */
public final class TimelineScaleCallbacks {

    private TimelineScaleCallbacks() {
    }

    public static void onTrackScale(TimelineTrackContainerView.TrackScaleListener listener, ScaleGestureDetector detector) {
    }
}
