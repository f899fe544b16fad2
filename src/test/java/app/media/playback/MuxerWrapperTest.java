/*
 * Registers an AAC encoder with Robolectric's codec shadows and passes four chunks of PCM through
 * MuxerWrapper, draining after each write. It then drains until drain returns false and checks
 * that this took fewer than 1000 rounds and left a non-empty output file.
 */
package app.media.playback;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The last stage of produce: PCM goes through the device's AAC encoder into the output
 * file, until the end of stream drains both.
 */
@RunWith(RobolectricTestRunner.class)
public class MuxerWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void audioIsEncodedIntoTheOutputFile() throws Exception {
        // The same format describes the shadow codec's capabilities and configures the wrapper, so
        // the encoder lookup matches on mime type, sample rate and channel count.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        aac.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build())
                .build());
        // The shadow encoder copies each input buffer to its output unchanged, using 4096-byte
        // buffers on both sides.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        File output = new File(tmp.getRoot(), "produced.mp4");
        MuxerWrapper muxer = new MuxerWrapper(output.getPath(), null, false, aac, false);
        muxer.pauseEncoders();   // starts the encoders, as ProductionManager does

        byte[] pcm = new byte[8192];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Each chunk's timestamp is 46439 µs after the previous one: 8192 bytes read as 16-bit
        // stereo are 2048 frames, and 2048 / 44100 s ≈ 46.44 ms.
        for (int chunk = 0; chunk < 4; chunk++) {
            info.set(0, pcm.length, chunk * 46439L, 0);
            muxer.writeAudioSamples(pcm, 0, info);
            muxer.drain(0, info.presentationTimeUs, false);
        }
        // A null buffer follows the last chunk. The loop below then drains with its final flag set
        // to true.
        muxer.writeAudioSamples(null, 0, info);
        int rounds = 0;
        // If drain keeps returning true, the loop stops once rounds passes 1000, and the assertion
        // below fails instead of the test hanging. A first call that returns false leaves rounds
        // at 0.
        while (muxer.drain(0, 0, true) && rounds++ < 1000) {
        }
        // stop runs only after the final drain has returned false.
        muxer.stop();

        assertTrue(rounds < 1000);
        assertTrue(output.length() > 0);
    }
}
