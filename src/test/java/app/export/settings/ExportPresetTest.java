package app.export.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The produce presets: the bitrate for a resolution, quality level and frame rate.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportPresetTest {

    @Test
    public void bitrateFollowsLevelAndFrameRate() {
        // 30 fps still counts as the low frame-rate table; above it the high table applies.
        assertEquals(5000000, ExportPreset.HD.getBitrate(QualityLevel.MEDIUM, 30));
        assertEquals(15000000, ExportPreset.HD.getBitrate(QualityLevel.HIGH, 60));
        assertEquals(1500000, ExportPreset.SD.getBitrate(QualityLevel.LOW, 24));
        // A spec made for produce hands the question to its preset.
        ExportSpecImpl spec = new ExportSpecImpl(Resolution.FHD_1080, ExportPreset.FHD);
        assertEquals(28000000, spec.getBitrate(QualityLevel.HIGH, 60));
        assertEquals(1080, spec.getShorterSide());
    }
}
