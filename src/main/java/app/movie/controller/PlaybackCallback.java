/*
 * Receives playback events as a position paired with the total, plus speed changes and completion.
 * It also answers whether seeking is allowed and whether playback is prepared.
 */
package app.movie.controller;

public interface PlaybackCallback {

    void onProgress(long playbackProgress, long totalTime);

    void onSeek(long playbackProgress, long totalTime);

    boolean isSeekable();

    void onBuffer(long bufferedPosition, long totalTime);

    void onSpeedChanged(int playbackSpeed);

    boolean isPrepared();

    void onComplete();

}
