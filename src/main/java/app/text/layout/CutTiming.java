package app.text.layout;

import app.timeline2.Cut;

/**
 * Maps a timeline time inside a cut to the time in the cut's media, through the cut's time warp
 * (its speed and ease ramps, see TimeWarp). The audio player and the video iterator use it to
 * find where to seek the cut's media.
 */
public final class CutTiming {

    private CutTiming() {
    }

    /**
     * The media time to seek to for timelineTime. Times before the cut map to its first media
     * time and times after it to its last, and a frozen cut stays on its first. Whether the cut
     * just became active, or playback steps forward, does not change where it is.
     */
    public static long computeSeekTime(Cut cut, long timelineTime, boolean newEntry, boolean stepForward, boolean seeking) {
        if (cut.isFrozen()) {
            return cut.getMediaStart();
        }
        long length = cut.getTimelineEnd() - cut.getTimelineStart();
        long position = Math.max(0L, Math.min(timelineTime - cut.getTimelineStart(), length));
        return cut.getKenBurns().getMediaTime(position);
    }

    /** The media time the cut starts from at timelineTime, as computeSeekTime gives it. */
    public static long getStartTime(Cut cut, long timelineTime, boolean newEntry, boolean stepForward, boolean seeking) {
        return computeSeekTime(cut, timelineTime, newEntry, stepForward, seeking);
    }

    /**
     * The length of the cut's media, from its first to its last media time. The base time of the
     * caller's timeline does not change it.
     */
    public static long getDuration(Cut cut, long baseTimeUs) {
        return cut.getMediaEnd() - cut.getMediaStart();
    }
}
