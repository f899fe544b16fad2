/*
 * Holds output PCM settings, defaulting to 48 kHz stereo 16-bit, the same format AudioRenderer's
 * track uses; toString lists all three.
 */
package app.audio.mixing;

public class OutputFormat {
    public int outputSampleRate = 48000;
    public int outputSampleSize = 2; // PCM 16bit
    public int outputChannelCount = 2; // Stereo

    @Override
    public String toString() {
        return "outputSampleRate:" + outputSampleRate +
                " outputSampleSize:" + outputSampleSize +
                " outputChannelCount:" + outputChannelCount;
    }
}
