/*
 * Declares what a consumer of samples offers: format setup, sample writing, enabling, seeking,
 * finishing, output wiring and an input surface.
 */
package app.media.playback;

import android.media.MediaFormat;
import android.view.Surface;

import app.timeline2.Cut;

public interface SampleSink {
    void setFormat(MediaFormat format);
    void writeSample(Sample sample);
    void setEnabled(boolean enabled);
    void finish();

    void setOutputListener(Cut outputPlayer);

    void seekTo(long startFrameUs);

    Cut getOutput();

    Surface getInputSurface();
}
