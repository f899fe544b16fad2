/*
 * Holds the settings for one encode: video size, frame rate and bit rate, with a fixed AVC mime
 * and a one-second key-frame interval, plus AAC audio at a fixed 128 kbps. The constructor brings
 * the audio sample rate and channel count into range before storing them.
 */
package app.media.playback;

import android.media.MediaFormat;
import android.util.Log;

public class EncoderConfig {
    private static final String LOG_TAG = "ProductioNFormat";

    public int bitrate;
    public final int minAudioSampleRate = 8000;
    public final int maxAudioSampleRate = 48000;
    public final int audioBitrate = 128000;
    public int width;
    public int height;
    public int frameRate;

    public final String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;

    public final int iFrameInterval = 1;
    public int audioSampleRate;
    public int channelCount;

    public final String audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    public final boolean audioEnabled;
    public String profile;

    public EncoderConfig(int width, int height,
                  int fps,
                  int videoBitrate,
                  int samplingRate, int channels, String profile, boolean audioEnabled) {
        // Sample rates are clamped into 8000 to 48000 Hz: 4000 becomes 8000, and 96000 becomes
        // 48000 at the Math.min below, each with a warning.
        if (samplingRate < minAudioSampleRate) {
            Log.w(LOG_TAG, "Audio Sample rate is " +
                    minAudioSampleRate / 1000 + " to " +
                    maxAudioSampleRate / 1000 + "kHz");
            samplingRate = minAudioSampleRate; // clamp down
        }
        if (samplingRate > maxAudioSampleRate) {
            Log.w(LOG_TAG, "Audio Sample rate is " +
                    minAudioSampleRate / 1000 + " to " +
                    maxAudioSampleRate / 1000 + "kHz");
        }
        samplingRate = Math.min(samplingRate, maxAudioSampleRate); // clamp down if can't do
        // More than two channels become two; zero or negative counts are stored unchanged.
        if (channels > 2) {
            Log.w(LOG_TAG, "Audio Channel count is 1 to 2 only");
            channels = 2;
        }
        this.width = width;
        this.height = height;
        this.frameRate = fps;
        this.audioSampleRate = samplingRate;
        this.channelCount = channels;
        this.profile = profile;
        this.bitrate = videoBitrate;
        this.audioEnabled = audioEnabled;
    }
    /**
     * For example: 1280x720 30FPS 4000000bps 44100Hz 2ch.
     */
    public String toString() {
        return width + "x" + height + " " + frameRate + "FPS " +
                bitrate + "bps " + audioSampleRate + "Hz "
                + channelCount + "ch";
    }
}
