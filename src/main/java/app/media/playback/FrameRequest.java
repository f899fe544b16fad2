package app.media.playback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request for the frame to show for a stretch of media time, passed from the render loop
 * through the slots to a playback session. The session reports back how long decoding took; the
 * render loop may cancel it while it waits.
 */
public class FrameRequest {
    public final long startTimeUs;
    public final long endTimeUs;
    /** Show the nearest frame at hand instead of decoding up to startTimeUs. */
    public final boolean fastSeek;
    /** A seek lands on the sync frame before startTimeUs (else the one after). */
    public final boolean previousSync;
    public final AtomicBoolean cancel = new AtomicBoolean(false);
    /** Time the session spent on the request, set when it returns. */
    public long elapsedUs;

    public FrameRequest(long startTimeUs, long endTimeUs, boolean fastSeek, boolean previousSync) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.fastSeek = fastSeek;
        this.previousSync = previousSync;
    }

    public static FrameRequest create(long startTimeUs, long endTimeUs, boolean fastSeek, boolean previousSync) {
        return new FrameRequest(startTimeUs, endTimeUs, fastSeek, previousSync);
    }
}
