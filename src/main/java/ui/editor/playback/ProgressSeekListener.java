/*
 * Maps seek bar positions to playback times and forwards them to a TimelineController. Touch start
 * begins a scrub, user moves preview the position, and release commits the last mapped time.
 */
package ui.editor.playback;

import android.widget.SeekBar;

public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    public boolean enabled;

    public TimelineController controller;

    public long duration, progress;

    public ProgressSeekListener(TimelineController controller, long duration) {
        this.controller = controller;
        this.duration = duration;

        this.enabled = controller != null && duration > 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Scales progress to duration with rounding: duration 10,000,000, max 1000 and progress
        // 250 give 2,500,000. This runs on every change, so onStopTrackingTouch commits the latest
        // position.
        this.progress = Math.round(duration * 1d * progress / seekBar.getMax()) ;

        if (fromUser)
            controller.previewSeek(this.progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controller.beginScrub();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controller.commitSeek(progress);
    }
}
