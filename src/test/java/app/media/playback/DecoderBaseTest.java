/*
 * Registers a fake AVC decoder with Robolectric's codec list and shadow codec, then checks that
 * createDecoder returns a hardware VideoDecoder over it. With no codec added, it expects an
 * IOException naming the refused licence. Both tests call createDecoder with the same arguments;
 * only the registered codecs differ.
 */
package app.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Opening a clip's video decoder for playback and produce: the platform decoder
 * when the device has one; the licensed FFmpeg decoder is refused, so without a platform decoder
 * the clip fails to open instead of playing.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderBaseTest {

    /**
     * The 1024-byte maximum input size matches the 1024-byte buffers given to the shadow codec
     * below.
     */
    private static MediaFormat avc() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024);
        return format;
    }

    @Test
    public void platformDecoderOpensTheClip() throws IOException {
        // Listing the codec lets a lookup by MIME type find it by this name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc())
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        // Supplies what the created codec does: each input buffer is copied straight to output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        // Stays false when the platform decoder is used.
        AtomicBoolean software = new AtomicBoolean(false);
        DecoderBase decoder = DecoderBase.createDecoder(avc(), null, "clip.mp4", software, true);

        assertTrue(decoder instanceof DecoderBase.VideoDecoder);
        assertTrue(((DecoderBase.VideoDecoder) decoder).hardware);
        assertFalse(software.get());
        assertEquals("c2.test.avc.decoder", decoder.getCodec().getName());
        // Frees the underlying codec.
        decoder.release();
    }

    @Test
    public void withoutPlatformDecoderTheLicensedOneIsRefused() {
        try {
            // No codec is added in this test, so no platform decoder is found.
            DecoderBase.createDecoder(avc(), null, "clip.mp4", new AtomicBoolean(false), true);
            // Reached only if createDecoder returns instead of throwing.
            fail("opened a clip with no decoder");
        } catch (IOException e) {
            // Passing the message as the assert message shows the actual text if the check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("No licence for CL.FFmpeg.video"));
        }
    }
}
