package app.dialog;

import com.en.creative.video.editing.widget.TimelineClipView;

/**
 * Default bodies of {@link TimelineClipView.ClipLayoutCallbacks} press/release methods, for a
 * host that lays clips out but does not react to a clip being pressed: nothing happens.
 */
public final class TimelineClipCallbacks {

    private TimelineClipCallbacks() {
    }

    public static void onClipPressed(TimelineClipView.ClipLayoutCallbacks callbacks, TimelineClipView clipView) {
    }

    public static void onClipReleased(TimelineClipView.ClipLayoutCallbacks callbacks, TimelineClipView clipView) {
    }
}
