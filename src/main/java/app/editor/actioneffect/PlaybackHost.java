/*
 * Contract for a player that can report readiness, start playback at a position with an optional
 * clip effect and listener, stop, and report whether it is playing.
 */
package app.editor.actioneffect;

import app.timeline.ClipEffect;

public interface PlaybackHost {
    boolean isReady();

    void startPlayback(long position, ClipEffect effect, PlaybackCallbacks listener, boolean hasEffect);
    void stopPlayback();
    boolean isPlaying();
}
