/*
 * Static helpers that reach a source's project timeline and map each track kind to a fixed track
 * number: 0 for video, 1 for audio and 3 for overlay. Each helper reads a clip, counts clips, or
 * removes a clip by index on that track, so callers need no track numbers.
 */
package app.editor.actioneffect;

import app.timeline.TimelineUnit;

public final class TrackAccessors {
    public static TimelineUnit getVideoClip(TrackSource source, int index){
        // Index bounds are not checked here; the timeline's getClip handles them.
        return source.getTimeline().getClip(0, index);
    }

    public static int getVideoClipCount(TrackSource source) {
        return source.getTimeline().getClipCount(0);
    }

    public static TimelineUnit getOverlayClip(TrackSource source, int index) {
        return source.getTimeline().getClip(3, index);
    }

    public static int getOverlayClipCount(TrackSource source) {
        return source.getTimeline().getClipCount(3);
    }

    public static TimelineUnit getAudioClip(TrackSource source, int index) {
        return source.getTimeline().getClip(1, index);
    }

    public static int getAudioClipCount(TrackSource source) {
        return source.getTimeline().getClipCount(1);
    }

    /**
     * These call removeClip, taking the clip out of its track.
     */
    public static TimelineUnit removeVideoClip(TrackSource source, int index) {
        // Returns the unit that removeClip gives back from track 0.
        return source.getTimeline().removeClip(0, index);
    }

    public static TimelineUnit removeOverlayClip(TrackSource source, int index) {
        return source.getTimeline().removeClip(3, index);
    }

    public static TimelineUnit removeAudioClip(TrackSource source, int index) {
        return source.getTimeline().removeClip(1, index);
    }
}
