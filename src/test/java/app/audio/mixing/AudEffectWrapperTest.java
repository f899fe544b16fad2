package app.audio.mixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.audio.RNNoise;
import com.torletro.audio.TimeStretch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * AudEffectWrapper feeds a voice effect from its input queue: only whole frames, only once the
 * effect's minimum is queued, and the rest waits; a time stretch at speed 2 halves the audio and
 * keeps its pitch.
 */
public class AudEffectWrapperTest {

    private static final int RATE = 48000;

    /** 16-bit stereo sine, little-endian. */
    private static byte[] sine(int frames, double hz) {
        ByteBuffer b = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short v = (short) (0.5 * 32767 * Math.sin(2 * Math.PI * hz * i / RATE));
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    /** Upward zero crossings of the left channel per second. */
    private static double frequency(AudioBuffer buffer) {
        ByteBuffer b = ByteBuffer.wrap(buffer.getArray(), buffer.getReadOffset(), buffer.getReadableSize())
                .order(ByteOrder.LITTLE_ENDIAN);
        int frames = buffer.getReadableSize() / 4, crossings = 0;
        short last = 0;
        for (int i = 0; i < frames; i++) {
            short left = b.getShort();
            b.getShort();
            if (last < 0 && left >= 0) crossings++;
            last = left;
        }
        return crossings * (double) RATE / frames;
    }

    @Test
    public void processesWholeFramesOnceTheMinimumIsQueued() {
        RNNoise denoise = new RNNoise();
        assertTrue(denoise.setFormat(2, RATE, 16));
        assertTrue(denoise.setSuppressionFlag(0, true));
        AudEffectWrapper wrapper = new AudEffectWrapper(denoise);
        wrapper.queryCapability();
        AudioBuffer out = new AudioBuffer();

        // Less than the effect's minimum: nothing is taken.
        byte[] pcm = sine(RATE, 440);
        wrapper.getInputBuffer().copyFromArray(pcm, 0, wrapper.inputMin - 4);
        wrapper.process(out);
        assertEquals(0, out.getReadableSize());
        assertEquals(wrapper.inputMin - 4, wrapper.getInputBuffer().getReadableSize());

        // Enough now, with half a frame more: the whole frames go through, the half frame stays.
        wrapper.getInputBuffer().copyFromArray(pcm, wrapper.inputMin - 4, 6);
        wrapper.process(out);
        assertEquals(wrapper.inputMin, out.getReadableSize());
        assertEquals(2, wrapper.getInputBuffer().getReadableSize());
        denoise.destroy();
    }

    @Test
    public void timeStretchAtSpeedTwoHalvesTheAudioAndKeepsItsPitch() {
        TimeStretch stretch = new TimeStretch();
        assertTrue(stretch.setFormat(2, RATE, 16));
        assertTrue(stretch.setStretchFlag(0, true));
        assertTrue(stretch.setStretchRatio(2.0));
        AudEffectWrapper wrapper = new AudEffectWrapper(stretch);
        wrapper.queryCapability();

        byte[] pcm = sine(RATE, 440);
        wrapper.getInputBuffer().copyFromArray(pcm, 0, pcm.length);
        AudioBuffer out = new AudioBuffer();
        wrapper.process(out);

        double seconds = out.getReadableSize() / 4.0 / RATE;
        assertEquals(0.5, seconds, 0.03);
        assertEquals(440, frequency(out), 15);
        stretch.destroy();
    }
}
