package app.media.playback;

import media.slot.BitmapSink;

/**
 * A source of frames that are pushed to a BitmapSink when requested by presentation time.
 */
public interface PlaybackSession {

    void setSink(BitmapSink sink);

    /**
     * Ask playback session to render the frame at the presentation time
     *
     * @return true if more frames follow the requested one
     */
    boolean requestFrame(long presentationTimeUs);

    void release();

    void stop();
}
