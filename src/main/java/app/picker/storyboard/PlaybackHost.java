package app.picker.storyboard;

/**
 * Receives BeatMarkerTracker's playback events: the end of playback, and the index of the beat
 * that the playback position has reached.
 */
public interface PlaybackHost {

    void onEnded();

    void onBeatChanged(int index);
}
