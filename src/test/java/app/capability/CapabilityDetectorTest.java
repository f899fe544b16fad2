package app.capability;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capability detection (job 49): the largest resolution the app lets a user pick or import
 * follows the best encoding tier detected so far.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilityDetectorTest {

    @Test
    public void encodableSizeFollowsTheBestDetectedTier() {
        CapabilityDetector detector = CapabilityDetector.getInstance();
        // The detector outlives each test's application: start and end with nothing supported.
        try {
            encodableSizeFollowsTheBestDetectedTier(detector);
        } finally {
            setTiers(detector, false);
        }
    }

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
        assertTrue(CapabilityDetector.canEncodeResolution(1920, 1088));
        assertFalse(CapabilityDetector.canEncodeResolution(3840, 2160));

        detector.settings.set1080To1080EncodeSupport(true);
        detector.settings.set2160To1080EncodeSupport(true);
        assertTrue(CapabilityDetector.canEncodeResolution(4096, 2160));
        assertFalse(CapabilityDetector.canEncodeResolution(4096, 2304));
    }
}
