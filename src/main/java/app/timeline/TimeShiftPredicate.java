/*
 * Reports whether a media clip's playback timing is altered, judged only from the first entry of
 * its time-shift array.
 */
package app.timeline;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class TimeShiftPredicate extends Lambda implements Function1 {
    public static final TimeShiftPredicate INSTANCE = new TimeShiftPredicate();

    public TimeShiftPredicate() {
        super(1);
    }

    public final boolean isTimeShifted(MediaClip mediaClip) {
        ClipTiming timing;
        // The array itself must not be null. An empty array means no shift.
        ClipTiming[] timeShifts = mediaClip.getTimeShifts();
        // first time shift, or null when the clip has none
        timing = timeShifts.length > 0 ? timeShifts[0] : null;
        if (timing == null) {
            return false;
        }
        // Example: plays 2 with normal speed and direction gives true. Plays 1 with no speed,
        // reverse or replay flag gives false.
        return timing.isSpeedChanged() || timing.getPlays() > 1 || timing.isReplayWithReverse() || timing.isReverse();
    }

    @Override
    public Object invoke(Object clip) {
        return isTimeShifted((MediaClip) clip);
    }
}
