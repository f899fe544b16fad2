/*
 * Two Robolectric tests check how the capability detector's encode tiers are set and read. One
 * flips the three tier flags on detector.settings directly and checks how the resolution limit of
 * canEncodeResolution moves with them. The other registers a fake AVC encoder and decoder and a
 * sample video track, launches SplashActivity, and polls until detection reports 1080p at 60 fps.
 * Both use the singleton from CapabilityDetector.getInstance() and reset its settings in finally
 * blocks, because those settings persist from one test to the next.
 */
package app.capability;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Surface;

import com.en.creative.video.editing.page.produce.ShadowSurfaceEncoder;
import com.en.creative.video.editing.page.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Capability detection: launching the app tries the encode sizes on the device's codecs
 * with the sample clips; the largest resolution the app lets a user pick or import
 * follows the best encoding tier detected so far.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilityDetectorTest {

    @Test
    public void encodableSizeFollowsTheBestDetectedTier() {
        // The public test only wraps the private helper, so the reset in the finally block runs
        // even when an assertion fails partway.
        CapabilityDetector detector = CapabilityDetector.getInstance();
        // The detector outlives each test's application: start and end with nothing supported.
        try {
            encodableSizeFollowsTheBestDetectedTier(detector);
        } finally {
            // Leaving every tier off keeps later tests from seeing a limit this test raised.
            setTiers(detector, false);
        }
    }

    @Test
    @Config(shadows = ShadowSurfaceEncoder.class)
    public void launchFindsTheSizesThePhoneEncodes() throws Exception {
        // A phone whose AVC encoder takes up to 1080p, and its AVC decoder. The host's extractor
        // does not parse files: the sample clips' video track is registered for any descriptor.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        avc.setLong(MediaFormat.KEY_DURATION, 100000L);
        // The same format is registered twice, once as an encoder and once as a decoder, so the
        // codec list holds both under their own names.
        for (boolean encoder : new boolean[] {true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "c2.test.avc.encoder" : "c2.test.avc.decoder").setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(avc).setIsEncoder(encoder)
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .build())
                    .build());
        }
        // The encoder copies its input to its output, and its onConfigured rejects any width above
        // 1920, so detection can only succeed for sizes up to 1920 wide.
        ShadowMediaCodec.addEncoder("c2.test.avc.encoder", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (format.getInteger(MediaFormat.KEY_WIDTH) > 1920) {
                            throw new IllegalArgumentException("unsupported size");
                        }
                    }
                }));
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every file descriptor maps to the name "sample", so the track added on the next line
        // answers for whichever sample clip detection opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sample");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("sample"), avc, new byte[4096]);
        CapabilityDetector detector = CapabilityDetector.getInstance();
        // The detector outlives each test's application: start and end with nothing detected.
        detector.settings.prefs.edit().clear().commit();
        try {
            // The static flag is cleared before the splash screen is built, so a launch in an
            // earlier test does not carry over.
            SplashActivity.wasLaunched = false;
            Robolectric.buildActivity(SplashActivity.class).setup();
            // The loop polls for up to 60 s, each round idling the main looper for 50 ms and then
            // sleeping 50 ms, and stops as soon as 1080p60 is reported; if time runs out, the
            // assertions below fail.
            long deadline = System.nanoTime() + 60_000_000_000L;
            while (!CapabilityDetector.deviceSupports1080p60fps() && System.nanoTime() < deadline) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            assertTrue(CapabilityDetector.deviceSupports720p());
            assertTrue(CapabilityDetector.deviceSupportsHighRes());
            assertTrue(CapabilityDetector.deviceSupports1080p60fps());
            // The 2160p tier stays off because the encoder refuses widths above 1920.
            assertFalse(CapabilityDetector.deviceSupports2160p());
        } finally {
            detector.settings.prefs.edit().clear().commit();
            // The reset drops the descriptor transform so later tests open files normally.
            DataSource.reset();
        }
    }

    /**
     * All three tier flags are set to the same value.
     */
    private static void setTiers(CapabilityDetector detector, boolean supported) {
        detector.settings.set720To720EncodeSupport(supported);
        detector.settings.set1080To1080EncodeSupport(supported);
        detector.settings.set2160To1080EncodeSupport(supported);
    }

    private static void encodableSizeFollowsTheBestDetectedTier(CapabilityDetector detector) {
        setTiers(detector, false);
        // Nothing detected yet: up to 720p.
        assertTrue(CapabilityDetector.canEncodeResolution(1280, 720));
        assertFalse(CapabilityDetector.canEncodeResolution(1920, 1080));

        detector.settings.set720To720EncodeSupport(true);
        // With only the 720p tier on, 1920x1088 passes but 3840x2160 is still refused.
        assertTrue(CapabilityDetector.canEncodeResolution(1920, 1088));
        assertFalse(CapabilityDetector.canEncodeResolution(3840, 2160));

        detector.settings.set1080To1080EncodeSupport(true);
        detector.settings.set2160To1080EncodeSupport(true);
        // With every tier on, 4096x2160 passes, while 4096x2304 is still too tall.
        assertTrue(CapabilityDetector.canEncodeResolution(4096, 2160));
        assertFalse(CapabilityDetector.canEncodeResolution(4096, 2304));
    }
}
