/*
 * Static helpers that take a PlaybackCallback: onAttach, onSeekRange and onVolume do nothing, and
 * isPlaying and isReady return true for any callback, null included.
 */
package app.movie.controller;

public final class PlaybackUtils {

    public static void onAttach(PlaybackCallback callback) {
        // Do nothing in default implementation
    }

    public static void onSeekRange(PlaybackCallback callback,
                                   long seekStart,
                                   long seekEnd) {
    }

    public static void onVolume(PlaybackCallback callback,
                                int volume) {

    }

    public static boolean isPlaying(PlaybackCallback callback) {
        return true;
    }

    public static boolean isReady(PlaybackCallback callback) {
        return true;
    }

}
