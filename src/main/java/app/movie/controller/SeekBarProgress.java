/*
 * Mirrors playback on a SeekBar. Progress, seek and buffer events all move the bar to the same
 * scaled position, the other events do nothing, and isSeekable and isPrepared report true. A null
 * SeekBar turns every update into a no-op.
 */
package app.movie.controller;

import android.widget.SeekBar;

public class SeekBarProgress implements PlaybackCallback {

    public int progress;
    public boolean hasSeekBar;
    public SeekBar seekBar;

    public SeekBarProgress(SeekBar seekBar) {
        this.seekBar = seekBar;
        this.hasSeekBar = seekBar != null;
    }

    @Override
    public void onProgress(long elapsedTimeMillis, long totalTimeMillis) {
        updateProgress(elapsedTimeMillis, totalTimeMillis);
    }

    @Override
    public void onSeek(long elapsedTimeMillis, long totalTimeMillis) {
        updateProgress(elapsedTimeMillis, totalTimeMillis);
    }

    @Override
    public void onBuffer(long seekStart, long seekEnd) {
        updateProgress(seekStart, seekEnd);
    }

    public final void updateProgress(long value, long max) {
        if (!isEnabled()) return;
        // The value is taken as a fraction of max, scaled to the bar's range and rounded: value
        // 30000, max 60000 and a bar max of 100 give progress 50.
        progress = (int) Math.round(value * 1. / max * seekBar.getMax());
        seekBar.setProgress(progress);
    }

    public boolean isEnabled() {
        return hasSeekBar;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void onSpeedChanged(int playbackSpeed) {

    }

    @Override
    public boolean isPrepared() {
        return true;
    }

    @Override
    public void onComplete() {

    }
}
